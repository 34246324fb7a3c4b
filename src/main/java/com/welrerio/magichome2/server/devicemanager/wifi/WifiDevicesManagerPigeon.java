/*
 * Binds the updateDevices and refreshConnect message channels to a WifiDevicesManagerApi with the
 * standard codec, turning the updateDevices map into UpdateDevicesArgs. Each handler replies with
 * a map holding either "result" set to null or an "error" map from errorToMap, so Flutter gets an
 * answer even when the call throws an unchecked exception or Error. A null api clears both
 * handlers.
 */
package com.welrerio.magichome2.server.devicemanager.wifi;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

public class WifiDevicesManagerPigeon {

    /**
     * "message" is the throwable's toString(), "code" its simple class name and "details" is null;
     * an IllegalStateException, for example, gives code "IllegalStateException".
     */
    private static Map<String, Object> errorToMap(Throwable error) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", error.toString());
        errorMap.put("code", error.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * Generated interface from Pigeon that represents a handler of messages from Flutter.
     */
    public interface WifiDevicesManagerApi {
        /**
         * 更新当前拥有的设备列表
         */
        void updateDevices(UpdateDevicesArgs arg);

        /**
         * 重新扫描设备
         */
        void refreshConnect();

        /**
         * Sets up an instance of `WifiDevicesManagerApi` to handle messages from the messenger.
         */
        static void setUp(BinaryMessenger binaryMessenger, WifiDevicesManagerApi api) {
            {
                // setMessageHandler replaces any handler set earlier on the same channel name, so
                // calling setUp again rebinds both channels.
                BasicMessageChannel channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiDevicesManager.updateDevices", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<String, Object>();
                        try {
                            // A null or non-map message throws a RuntimeException inside the try
                            // and comes back as an "error" reply.
                            api.updateDevices(UpdateDevicesArgs.fromMap((Map<String, Object>) message));
                            wrapped.put("result", null);
                        } catch (Error | RuntimeException exception) {
                            wrapped.put("error", errorToMap(exception));
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiDevicesManager.refreshConnect", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<String, Object>();
                        try {
                            // The message body is ignored.
                            api.refreshConnect();
                            wrapped.put("result", null);
                        } catch (Error | RuntimeException exception) {
                            wrapped.put("error", errorToMap(exception));
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /**
     * Generated class from Pigeon that represents data sent in messages.
     */
    public static class UpdateDevicesArgs {
        private String json;

        public String getJson() {
            return json;
        }

        static UpdateDevicesArgs fromMap(Map<String, Object> map) {
            UpdateDevicesArgs pigeonResult = new UpdateDevicesArgs();
            Object json = map.get("json");
            // A missing "json" key leaves json null; a non-string value throws ClassCastException,
            // which the channel handler returns as an error reply.
            pigeonResult.json = (String) json;
            return pigeonResult;
        }
    }


}

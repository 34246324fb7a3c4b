/*
 * Defines the control pages' single host call, jumpPlatformPage, over one BasicMessageChannel with
 * the standard codec. setup decodes the incoming map into a PlatformPageMessage and hands it, with
 * a Result callback, to the LedWifiApi. It replies when that callback fires, so the answer may
 * come after the handler returns. The reply is a map with either "result" (the AsyncResult as a
 * map) or "error".
 */
package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Generated class from Pigeon: the control pages' host API (LedWifiPlugin) and its data.
 */
public class Messages {

    /**
     * Error payload: message from toString, code from the exception's simple class name, and
     * details always null.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /** A generic result type that helps transport success values from asynchronous methods. */
    public interface Result<T> {
        /**
         * The api calls this to finish a call; in setup it stores the result's map under "result"
         * and sends the reply.
         */
        void success(T result);
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class AsyncResult {
        /**
         * Boxed, so an unset code or message is sent as null.
         */
        private Long code;
        private String message;

        public void setCode(Long setterArg) {
            this.code = setterArg;
        }

        public void setMessage(String setterArg) {
            this.message = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("code", code);
            toMapResult.put("message", message);
            return toMapResult;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class PlatformPageMessage {
        private String action;
        private String data;

        public String getAction() {
            return action;
        }

        public String getData() {
            return data;
        }

        /**
         * Missing keys leave action or data null; a non-string value throws ClassCastException,
         * which setup reports as an error reply.
         */
        static PlatformPageMessage fromMap(Map<String, Object> map) {
            PlatformPageMessage fromMapResult = new PlatformPageMessage();
            fromMapResult.action = (String) map.get("action");
            fromMapResult.data = (String) map.get("data");
            return fromMapResult;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class DeviceState {
        /**
         * All fields are boxed and stay null until their setter is called.
         */
        private Boolean isOpen;
        private Long value1, value2, value3, value4, value5, value6, value7, valueKeep1, valueKeep2;

        public void setIsOpen(Boolean setterArg) {
            this.isOpen = setterArg;
        }

        public void setValue1(Long setterArg) {
            this.value1 = setterArg;
        }

        public void setValue2(Long setterArg) {
            this.value2 = setterArg;
        }

        public void setValue3(Long setterArg) {
            this.value3 = setterArg;
        }

        public void setValue4(Long setterArg) {
            this.value4 = setterArg;
        }

        public void setValue5(Long setterArg) {
            this.value5 = setterArg;
        }

        public void setValue6(Long setterArg) {
            this.value6 = setterArg;
        }

        public void setValue7(Long setterArg) {
            this.value7 = setterArg;
        }

        public void setValueKeep1(Long setterArg) {
            this.valueKeep1 = setterArg;
        }

        public void setValueKeep2(Long setterArg) {
            this.valueKeep2 = setterArg;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class DeviceInfoBase {
        private Long connectionStatus;
        private Long deviceType;
        private String macAddress;
        private DeviceState deviceState;

        public void setConnectionStatus(Long setterArg) {
            this.connectionStatus = setterArg;
        }

        public void setDeviceType(Long setterArg) {
            this.deviceType = setterArg;
        }

        public void setMacAddress(String setterArg) {
            this.macAddress = setterArg;
        }

        public void setDeviceState(DeviceState setterArg) {
            this.deviceState = setterArg;
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface LedWifiApi {
        /**
         * An implementation answers by calling result.success; the channel reply waits on that
         * call.
         */
        void jumpPlatformPage(PlatformPageMessage message, Result<AsyncResult> result);

        /** Sets up an instance of `LedWifiApi` to handle messages through the `binaryMessenger`. */
        static void setup(BinaryMessenger binaryMessenger, LedWifiApi api) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiApi.jumpPlatformPage", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                        (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                            // One wrapped map per message, filled either by the success callback
                            // or by the catch.
                            Map<Object, Object> wrapped = new HashMap<>();
                            try {
                                // A message that is not a map fails the cast before the api is
                                // called and goes to the catch.
                                api.jumpPlatformPage(PlatformPageMessage.fromMap((Map<String, Object>) message), result -> {
                                    wrapped.put("result", result.toMap());
                                    reply.reply(wrapped);
                                });
                            } catch (Error | RuntimeException exception) {
                                wrapped.put("error", wrapError(exception));
                                reply.reply(wrapped);
                            }
                        });
            } else {
                // A null api clears the handler, leaving the channel with no receiver.
                channel.setMessageHandler(null);
            }
        }
    }
}

/*
 * Bridges a Dart side and native code over Flutter message channels that use StandardMessageCodec.
 * Calls from Dart arrive on one named channel per operation of BleDevicesManagerApi. Each handler
 * turns the message map into CallParams and calls the registered implementation with a callback.
 * It then replies with a map holding either "result" (a DeviceResult as a map) or "error" (built
 * by toErrorMap). BleDevicesManagerFlutterApi goes the other way: it sends CallParams to Dart and
 * decodes the answer as a DeviceResult. setUp must run with a non-null api before Dart calls
 * arrive, and running it with null clears the handlers of all eight channels.
 */
package com.welrerio.magichome2.server.devicemanager.ble;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class BleMessages {

    /**
     * Builds the "error" payload sent back to Dart: message is the throwable's toString, code is
     * its simple class name and details is always null. For new IllegalStateException("busy") this
     * gives message "java.lang.IllegalStateException: busy" and code "IllegalStateException".
     */
    private static Map<String, Object> toErrorMap(Throwable error) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", error.toString());
        errorMap.put("code", error.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * Result carried back to Dart for every call; its three fields travel under the map keys
     * "code", "msg" and "data", and any of them may be null.
     */
    public static class DeviceResult {
        private Long code;
        private String msg;
        private String data;

        public void setCode(Long value) {
            this.code = value;
        }

        public void setMsg(String value) {
            this.msg = value;
        }

        public void setData(String value) {
            this.data = value;
        }

        /**
         * Null fields are stored as null entries, so the map always has all three keys.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("code", code);
            map.put("msg", msg);
            map.put("data", data);
            return map;
        }

        /**
         * Reads a map decoded by StandardMessageCodec; a missing key leaves the matching field
         * null, and a value of an unexpected type fails with ClassCastException.
         */
        static DeviceResult fromMap(Map<String, Object> map) {
            DeviceResult fromMapResult = new DeviceResult();
            Object code = map.get("code");
            // The codec hands back an Integer when the number fits in 32 bits and a Long
            // otherwise, so both are accepted and widened: an incoming 200 arrives as Integer and
            // is stored as 200L.
            fromMapResult.code =
                    (code == null)
                            ? null
                            : ((code instanceof Integer) ? (Integer) code : (Long) code);
            fromMapResult.msg = (String) map.get("msg");
            fromMapResult.data = (String) map.get("data");
            return fromMapResult;
        }
    }

    /**
     * Wraps the free-form argument map of each call; the content is passed through unchecked, and
     * the receiving implementation decides which keys it reads.
     */
    public static class CallParams {
        private Map<Object, Object> params;

        public Map<Object, Object> getParams() {
            return params;
        }

        public void setParams(Map<Object, Object> setterArg) {
            this.params = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // The whole argument map sits under the single key "params", the same key fromMap
            // reads.
            toMapResult.put("params", params);
            return toMapResult;
        }

        static CallParams fromMap(Map<String, Object> map) {
            CallParams fromMapResult = new CallParams();
            // Unchecked cast; a message without "params" yields null params rather than an error.
            fromMapResult.params = (Map<Object, Object>) map.get("params");
            return fromMapResult;
        }
    }

    /**
     * Operations Dart can invoke on native code. Each implementation must call callback.success
     * with a DeviceResult, because that call is the only way a successful request gets its reply.
     */
    public interface BleDevicesManagerApi {

        /** 开始 */
        void start(CallParams arg, SuccessCallback<DeviceResult> callback);
        /** 停止 */
        void stop(CallParams arg, SuccessCallback<DeviceResult> callback);

        /** 更新设备列表 */
        void updateDevices(CallParams arg, SuccessCallback<DeviceResult> callback);

        void connectDevice(CallParams arg, SuccessCallback<DeviceResult> callback);

        void disconnectDevice(CallParams arg, SuccessCallback<DeviceResult> callback);

        /** 整体升级 */
        void ota(CallParams arg, SuccessCallback<DeviceResult> callback);

        /** 修复升级 */
        void fixDeviceFirmware(CallParams arg, SuccessCallback<DeviceResult> callback);

        /** 检查是否是更新状态 */
        void checkDeviceIsOtaState(CallParams arg, SuccessCallback<DeviceResult> callback);

        /** Sets up an instance of `BleDevicesManagerApi` to handle messages through the
         * `binaryMessenger`. */
        static void setUp(
                BinaryMessenger binaryMessenger, BleDevicesManagerApi api) {
            {
                // Each block binds one channel name to one API method; the name must match the one
                // the Dart side sends on, or its calls go unanswered.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.BleDevicesManager.start",
                                new StandardMessageCodec());
                if (api != null) {
                    // start and stop go through the helper methods below, which build the same
                    // reply envelope as the inline handlers of the other operations.
                    channel.setMessageHandler((message, reply) -> handleStart(api, message, reply));
                } else {
                    // Clearing the handler detaches the channel, so later messages on it no longer
                    // reach a previous implementation.
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.BleDevicesManager.stop",
                                new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> handleStop(api, message, reply));
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.BleDevicesManager.updateDevices",
                                new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                // The envelope is created per message and shared by the success
                                // callback and the catch block, so one reply carries either
                                // "result" or "error".
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // The raw message must be the map produced by CallParams.toMap
                                    // on the Dart side; anything else fails the cast and is
                                    // answered as an error.
                                    api.updateDevices(
                                            CallParams.fromMap((Map) message),
                                            result -> {
                                                wrapped.put("result", result.toMap());
                                                // The reply is sent from whatever thread the
                                                // implementation calls success on, possibly long
                                                // after this handler has returned.
                                                reply.reply(wrapped);
                                            });
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", toErrorMap(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.BleDevicesManager.connectDevice",
                                new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Same envelope as updateDevices; success should be called
                                    // only once per request, since each incoming message gets a
                                    // single reply.
                                    api.connectDevice(
                                            CallParams.fromMap((Map) message),
                                            result -> {
                                                wrapped.put("result", result.toMap());
                                                reply.reply(wrapped);
                                            });
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", toErrorMap(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.BleDevicesManager.disconnectDevice",
                                new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Same request and reply flow as connectDevice, for
                                    // disconnectDevice.
                                    api.disconnectDevice(
                                            CallParams.fromMap((Map) message),
                                            result -> {
                                                wrapped.put("result", result.toMap());
                                                reply.reply(wrapped);
                                            });
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", toErrorMap(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.BleDevicesManager.ota",
                                new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Same request and reply flow as the other channels; only the
                                    // implementation method differs.
                                    api.ota(
                                            CallParams.fromMap((Map) message),
                                            result -> {
                                                wrapped.put("result", result.toMap());
                                                reply.reply(wrapped);
                                            });
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", toErrorMap(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.BleDevicesManager.fixDeviceFirmware",
                                new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Same flow, dispatched to fixDeviceFirmware.
                                    api.fixDeviceFirmware(
                                            CallParams.fromMap((Map) message),
                                            result -> {
                                                wrapped.put("result", result.toMap());
                                                reply.reply(wrapped);
                                            });
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", toErrorMap(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.BleDevicesManager.checkDeviceIsOtaState",
                                new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Same flow, dispatched to checkDeviceIsOtaState.
                                    api.checkDeviceIsOtaState(
                                            CallParams.fromMap((Map) message),
                                            result -> {
                                                wrapped.put("result", result.toMap());
                                                reply.reply(wrapped);
                                            });
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", toErrorMap(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }

        /**
         * Handles one start request: decodes the params, calls api.start, and answers with
         * {"result": ...} through the callback, or with {"error": ...} if start throws before it
         * returns.
         */
        private static void handleStart(
                BleDevicesManagerApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            Map<String, Object> wrapped = new HashMap<>();
            try {
                api.start(
                        CallParams.fromMap((Map) message),
                        result -> {
                            wrapped.put("result", result.toMap());
                            reply.reply(wrapped);
                        });
            } catch (Error | RuntimeException exception) {
                wrapped.put("error", toErrorMap(exception));
                reply.reply(wrapped);
            }
        }

        /**
         * Same flow as handleStart, for api.stop.
         */
        private static void handleStop(
                BleDevicesManagerApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            Map<String, Object> wrapped = new HashMap<>();
            try {
                api.stop(
                        CallParams.fromMap((Map) message),
                        result -> {
                            wrapped.put("result", result.toMap());
                            reply.reply(wrapped);
                        });
            } catch (Error | RuntimeException exception) {
                wrapped.put("error", toErrorMap(exception));
                reply.reply(wrapped);
            }
        }
    }

    /**
     * Single-method callback the API implementations use to hand back a value; it has no failure
     * variant, so errors travel inside the DeviceResult or as thrown exceptions.
     */
    public interface SuccessCallback<T> {
        void success(T arg);
    }

    /**
     * Sends native-side events to Dart; it holds only the messenger and creates a fresh channel
     * under a fixed name on each call.
     */
    public static class BleDevicesManagerFlutterApi {
        private final BinaryMessenger binaryMessenger;

        public BleDevicesManagerFlutterApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * send returns at once, and callback runs later, when Dart answers.
         */
        public void reportScanResultState(CallParams arg, Reply<DeviceResult> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.BleDevicesManagerFlutterApi.reportScanResultState",
                            new StandardMessageCodec());
            channel.send(
                    arg.toMap(),
                    channelReply -> {
                        // The reply is cast to a map and decoded with DeviceResult.fromMap; with no
                        // Dart handler there is no reply, and the caller gets null.
                        callback.reply(channelReply == null ? null : DeviceResult.fromMap((Map) channelReply));
                    });
        }

        /**
         * Sends arg to Dart on the onReceiveOtaMessage channel; the answer is decoded the same way
         * as in reportScanResultState.
         */
        public void onReceiveOtaMessage(CallParams arg, Reply<DeviceResult> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.BleDevicesManagerFlutterApi.onReceiveOtaMessage",
                            new StandardMessageCodec());
            channel.send(
                    arg.toMap(),
                    channelReply -> {
                        callback.reply(channelReply == null ? null : DeviceResult.fromMap((Map) channelReply));
                    });
        }

        /**
         * Receives Dart's answer; unlike SuccessCallback, its argument may be null when no Dart
         * handler answered.
         */
        public interface Reply<T> {
            void reply(T reply);
        }
    }
}

/*
 * Defines the messages and channel wiring for four calls from Dart to the host (start and stop
 * scan, provision, stop provision) and one call from the host to Dart about device scans. Each
 * host call arrives as a map on its own BasicMessageChannel using StandardMessageCodec. The map is
 * turned into a MeshRequest with fromMap and passed, with a callback, to a MeshBindHostApi
 * implementation. The MeshResult given to that callback is converted with toMap and sent back
 * under "result". An Error or RuntimeException thrown while the call runs is sent under "error"
 * instead. MeshBindFlutterApi works the other way: it sends a MeshRequest map to Dart and decodes
 * the reply into a MeshResult.
 */
package com.welrerio.magichome2.server.device_bind;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages and channels of the mesh bind host API and Flutter API.
 */
public class MeshBindMessages {

    /**
     * Builds the error entry of a reply. For example, an IllegalStateException with message "busy"
     * gives message "java.lang.IllegalStateException: busy" and code "IllegalStateException";
     * details is always null.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * Receives the result of a host API call.
     */
    public interface OnResult<T> {

        /**
         * Sends the channel reply, so the implementation should call it exactly once per request;
         * if it is never called, Dart never gets an answer.
         */
        void success(T result);
    }

    /**
     * Carries an untyped parameter map that travels as the one-entry map {"params": ...}.
     */
    public static class MeshRequest {
        private Map<Object, Object> params;

        public Map<Object, Object> getParams() {
            return params;
        }

        public void setParams(Map<Object, Object> setterArg) {
            this.params = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("params", params);
            return toMapResult;
        }

        static MeshRequest fromMap(Map<String, Object> map) {
            MeshRequest fromMapResult = new MeshRequest();
            Object params = map.get("params");
            // A missing "params" key leaves params null. A value that is not a map throws
            // ClassCastException here, which the channel handler catches and returns to Dart as an
            // error.
            fromMapResult.params = (Map) params;
            return fromMapResult;
        }
    }

    /**
     * The message field travels under the key "msg", not "message"; toMap and fromMap use the same
     * three keys, so a round trip keeps every value.
     */
    public static class MeshResult {
        private Long code;
        private String message;
        private String data;

        public void setCode(Long setterArg) {
            this.code = setterArg;
        }

        public void setMessage(String setterArg) {
            this.message = setterArg;
        }

        public void setData(String setterArg) {
            this.data = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("code", code);
            toMapResult.put("msg", message);
            toMapResult.put("data", data);
            return toMapResult;
        }

        static MeshResult fromMap(Map<String, Object> map) {
            MeshResult fromMapResult = new MeshResult();
            Object code = map.get("code");
            // StandardMessageCodec decodes integers that fit in 32 bits as Integer and larger ones
            // as Long, so both types are accepted; an Integer is widened, so Integer 7 becomes 7L.
            fromMapResult.code = (code == null) ? null : ((code instanceof Integer) ? (Integer) code : (Long) code);
            // A non-string "msg" or "data" value makes these casts throw ClassCastException.
            String msg = (String) map.get("msg");
            fromMapResult.message = msg;
            String data = (String) map.get("data");
            fromMapResult.data = data;
            return fromMapResult;
        }
    }

    /**
     * Handler of messages from Flutter.
     */
    public interface MeshBindHostApi {

        /**
         * Sets up an instance of `MeshBindHostApi` to handle messages through the `binaryMessenger`.
         */
        static void setUp(BinaryMessenger binaryMessenger, MeshBindHostApi api) {
            {
                // The channel name must match the Dart side exactly. The four blocks repeat the
                // same pattern, one per method.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshBindHostApi.startScan", new StandardMessageCodec());
                // With a null api the handler is removed, so setUp(messenger, null) unregisters
                // all four channels.
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // A null message makes fromMap throw NullPointerException inside the
                            // try, so Dart receives an error entry rather than silence.
                            Map<String, Object> args = (Map<String, Object>) message;
                            // The reply is sent from the callback, so the implementation may
                            // finish asynchronously after startScan returns.
                            api.startScan(MeshRequest.fromMap(args), result -> {
                                wrapped.put("result", result.toMap());
                                reply.reply(wrapped);
                            });
                        } catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                            reply.reply(wrapped);
                        }
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshBindHostApi.stopScan", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            Map<String, Object> args = (Map<String, Object>) message;
                            api.stopScan(MeshRequest.fromMap(args), result -> {
                                wrapped.put("result", result.toMap());
                                reply.reply(wrapped);
                            });
                        } catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                            reply.reply(wrapped);
                        }
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshBindHostApi.provisionDevice", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            Map<String, Object> args = (Map<String, Object>) message;
                            api.provisionDevice(MeshRequest.fromMap(args), result -> {
                                wrapped.put("result", result.toMap());
                                reply.reply(wrapped);
                            });
                        } catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                            reply.reply(wrapped);
                        }
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshBindHostApi.stopProvision", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            Map<String, Object> args = (Map<String, Object>) message;
                            api.stopProvision(MeshRequest.fromMap(args), result -> {
                                wrapped.put("result", result.toMap());
                                reply.reply(wrapped);
                            });
                        } catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                            reply.reply(wrapped);
                        }
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }

        void startScan(MeshRequest request, OnResult<MeshResult> result);

        void stopScan(MeshRequest request, OnResult<MeshResult> result);

        void provisionDevice(MeshRequest request, OnResult<MeshResult> result);

        void stopProvision(MeshRequest request, OnResult<MeshResult> result);
    }

    /**
     * Calls Dart through the messenger given at construction; each send builds a new channel
     * object for the fixed channel name.
     */
    public static class MeshBindFlutterApi {
        private final BinaryMessenger binaryMessenger;

        public MeshBindFlutterApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
    }

        public interface ReplyCb<T> {
            void reply(T result);
        }

        /**
         * The request is sent in its toMap form, and callback runs once Dart answers or the send
         * completes without a handler.
         */
        public void sendDeviceScan(MeshRequest requestArg, ReplyCb<MeshResult> callback) {
            final String channelName = "dev.flutter.pigeon.MeshBindFlutterApi.onDeviceScan";
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, channelName, new StandardMessageCodec());
            // The reply is assumed to be a map in MeshResult form and is cast without a check; with no
            // Dart handler there is no reply, and the caller gets null.
            channel.send(
                    requestArg.toMap(),
                    channelReply -> {
                        @SuppressWarnings("ConstantConditions")
                        MeshResult output = channelReply == null ? null : MeshResult.fromMap((Map<String, Object>) channelReply);
                        callback.reply(output);
                    });
        }
    }
}

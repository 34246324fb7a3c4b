/*
 * Defines the two-way message bridge for the mesh device manager between Dart and Java, using
 * Flutter BasicMessageChannels with StandardMessageCodec. Inbound calls arrive on one channel per
 * host method. Each is decoded from a map into a MeshRequest and passed to a
 * MeshDevicesManagerHostApi implementation. The answer is a map holding either a "result" entry
 * (the MeshResponse as a map) or an "error" entry built by wrapError. Outbound calls go through
 * MeshDevicesManagerFlutterApi, which encodes a MeshRequest, sends it on a named channel and
 * decodes Dart's reply into a MeshResponse. Requests and responses cross the channel only as
 * String-keyed maps written by toMap and read by fromMap.
 */
package com.welrerio.magichome2.server.devicemanager.pvt_mesh;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Generated class from Pigeon that represents Flutter messages that can be called from Java.
 */
public class MeshDevicesManagerMessages {
    /**
     * Builds the error entry of a reply map: "message" is the exception's toString(), "code" its
     * simple class name and "details" always null. For example, an IllegalStateException with
     * message "x" gives message "java.lang.IllegalStateException: x" and code
     * "IllegalStateException".
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * A generic result type that helps transport success values from asynchronous methods.
     */
    public interface MeshResultCallback<T> {

        /**
         * Only a success path exists. A host method reports failure either with a MeshResponse
         * carrying a non-zero code or by throwing while it runs, which the handlers in setUp turn
         * into an "error" reply.
         */
        void success(T result);
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class MeshRequest {
        /**
         * Free-form parameters exactly as the codec decoded them, so each reader converts the
         * values it needs itself.
         */
        private Map<Object, Object> params;

        public Map<Object, Object> getParams() {
            return params;
        }

        public void setParams(Map<Object, Object> setterArg) {
            this.params = setterArg;
        }


        /**
         * Reads "params" with an unchecked cast. A missing entry leaves params null, and a non-map
         * value throws ClassCastException. A null map throws NullPointerException, which the setUp
         * handlers catch and send back as an error reply.
         */
        static MeshRequest fromMap(Map<String, Object> map) {
            MeshRequest fromMapResult = new MeshRequest();
            Object params = map.get("params");
            fromMapResult.params = (Map<Object, Object>) params;
            return fromMapResult;
        }

        /**
         * Produces the single-key map that fromMap reads back, so the two must keep the same key.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("params", params);
            return toMapResult;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class MeshResponse {
        /**
         * Status of the call; the manager in this package sets 0 for success and negative values
         * for failures.
         */
        private Long code;

        public void setCode(Long setterArg) {
            this.code = setterArg;
        }

        private String msg;

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        private String data;

        public void setData(String setterArg) {
            this.data = setterArg;
        }


        /**
         * Rebuilds a response from a decoded reply map. StandardMessageCodec decodes a number that
         * fits in 32 bits as Integer, so code may arrive as Integer or Long. Both are widened to
         * Long (Integer 0 becomes 0L), and null stays null; any other type throws
         * ClassCastException.
         */
        static MeshResponse fromMap(Map<String, Object> map) {
            MeshResponse fromMapResult = new MeshResponse();
            Object code = map.get("code");
            fromMapResult.code =
                    (code == null)
                            ? null
                            : Long.valueOf((code instanceof Integer) ? (Integer) code : (Long) code);
            // A msg or data value that is not a String throws ClassCastException, and a missing
            // entry becomes null.
            fromMapResult.msg = (String) map.get("msg");
            Object data = map.get("data");
            fromMapResult.data = (String) data;
            return fromMapResult;
        }

        /**
         * All three keys are written even when their value is null, so the Dart side always sees
         * "code", "msg" and "data".
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("code", code);
            toMapResult.put("msg", msg);
            toMapResult.put("data", data);
            return toMapResult;
        }
    }

    /** Generated class from Pigeon that represents handlers of messages from Flutter. */
    public interface MeshDevicesManagerHostApi {
        /**
         * Each host method gets the decoded request and answers by calling the callback. The reply
         * is sent only when success is invoked, which may happen after the method has returned.
         */
        void updateDeviceAndGroups(MeshRequest request, MeshResultCallback<MeshResponse> result);

        void getMeshNetworkState(MeshRequest request, MeshResultCallback<MeshResponse> result);

        void ota(MeshRequest request, MeshResultCallback<MeshResponse> result);

        void updateNotification(MeshRequest request, MeshResultCallback<MeshResponse> result);

        void start(MeshRequest request, MeshResultCallback<MeshResponse> result);

        void stop(MeshRequest request, MeshResultCallback<MeshResponse> result);

        /** Sets up an instance of `MeshDevicesManagerHostApi` to handle messages through the `binaryMessenger`. */
        static void setUp(BinaryMessenger binaryMessenger, MeshDevicesManagerHostApi api) {
            {
                // Each block below follows one pattern: a channel named after the method and, when
                // api is non-null, a handler that decodes the message, calls the method and
                // replies. A null api clears the handler, so messages on that channel are no
                // longer dispatched here.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshDevicesManager.updateDeviceAndGroups", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                // The reply map is created per message and holds exactly one of
                                // "result" or "error" when reply is called.
                                Map<Object, Object> wrapped = new HashMap<>();
                                try {
                                    // The message is cast to a String-keyed map without checking;
                                    // a message of another shape fails inside fromMap and ends in
                                    // the catch below.
                                    api.updateDeviceAndGroups(MeshRequest.fromMap((Map<String, Object>) message), result -> {
                                        wrapped.put("result", result.toMap());
                                        reply.reply(wrapped);
                                    });
                                } catch (Error | RuntimeException exception) {
                                    // Only errors and runtime exceptions thrown on this call stack
                                    // land here; an answer given later through success is
                                    // unaffected.
                                    wrapped.put("error", wrapError(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    // Passing null removes whatever handler was registered earlier under this
                    // channel name.
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshDevicesManager.start", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                Map<Object, Object> wrapped = new HashMap<>();
                                try {
                                    api.start(MeshRequest.fromMap((Map<String, Object>) message), result -> {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshDevicesManager.stop", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                Map<Object, Object> wrapped = new HashMap<>();
                                try {
                                    api.stop(MeshRequest.fromMap((Map<String, Object>) message), result -> {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshDevicesManager.updateNotification", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                Map<Object, Object> wrapped = new HashMap<>();
                                try {
                                    api.updateNotification(MeshRequest.fromMap((Map<String, Object>) message), result -> {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshDevicesManager.ota", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                Map<Object, Object> wrapped = new HashMap<>();
                                try {
                                    api.ota(MeshRequest.fromMap((Map<String, Object>) message), result -> {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.MeshDevicesManager.getMeshNetworkState", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                Map<Object, Object> wrapped = new HashMap<>();
                                try {
                                    api.getMeshNetworkState(MeshRequest.fromMap((Map<String, Object>) message), result -> {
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
    }

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java. */
    public static class MeshDevicesManagerFlutterApi {
        /**
         * Kept from construction; every outbound call builds a fresh channel on this messenger
         * instead of holding channel objects.
         */
        private final BinaryMessenger binaryMessenger;

        public MeshDevicesManagerFlutterApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /** Public interface for sending reply. */
        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * Encodes the request through toMap and sends it on the network-state channel. The
         * callback is invoked once the channel delivers its reply.
         */
        public void onMeshNetworkStateChange(MeshRequest valueArg, Reply<MeshResponse> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.MeshDevicesManagerFlutterApi.onMeshNetworkStateChange", new StandardMessageCodec());
            channel.send(
                    valueArg.toMap(),
                    channelReply -> {
                        // The reply is cast to a map in the MeshResponse layout before decoding; with
                        // no Dart handler there is no reply, and the caller gets null.
                        callback.reply(channelReply == null ? null : MeshResponse.fromMap((Map<String, Object>) channelReply));
                    });
        }

        /**
         * Same send-and-decode path on a separate channel, which the manager uses for OTA state
         * and progress messages.
         */
        public void onReceiveOtaMessage(MeshRequest valueArg, Reply<MeshResponse> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.MeshDevicesManagerFlutterApi.onReceiveOtaMessage", new StandardMessageCodec());
            channel.send(
                    valueArg.toMap(),
                    channelReply -> {
                        callback.reply(channelReply == null ? null : MeshResponse.fromMap((Map<String, Object>) channelReply));
                    });
        }
    }
}

/*
 * Connects three named message channels to a host-side handler. Each incoming message is decoded
 * by the standard codec into a map, and its "params" entry becomes a ThirdPartyServerRequest
 * passed to the handler method along with a reply callback. The Flutter side receives a map in
 * either case: {"result": null} when the handler reports success, or {"error": {message, code,
 * details}} when decoding or the handler throws an Error or RuntimeException. Passing a null
 * handler to setUp clears the handlers, so these names are no longer served from here.
 */
package com.welrerio.magichome2.server.thirdparty;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

public class ThirdPartyServerApi {
    /**
     * code is the exception's simple class name and message its toString, so a
     * NumberFormatException for "abc" gives code "NumberFormatException" and a message naming the
     * class and the bad input; details is always null.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * Only a success path exists; failures travel as exceptions thrown by the handler, which setUp
     * turns into error replies.
     */
    public interface Reply<T> {
        void success(T reply);
    }

    public static class ThirdPartyServerFlutterApi {
        private final BinaryMessenger binaryMessenger;

        public ThirdPartyServerFlutterApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }
    }

    public static class ThirdPartyServerRequest {
        /**
         * Null when the message had no params entry; handlers that read from it then throw, which
         * becomes an error reply.
         */
        private Map<Object, Object> params;

        public Map<Object, Object> getParams() {
            return params;
        }

        /**
         * A null message throws NullPointerException at get, and a message or params value that is
         * not a map throws ClassCastException; setUp's handler catches each and answers with an
         * error. Key and value types inside params are not checked.
         */
        static ThirdPartyServerRequest fromMap(Map<String, Object> map) {
            ThirdPartyServerRequest fromMapResult = new ThirdPartyServerRequest();
            Object params = map.get("params");
            fromMapResult.params = (Map<Object, Object>) params;
            return fromMapResult;
        }
    }

    public interface ThirdPartyServerHostApi {
        void goToBindGoogleLink(ThirdPartyServerRequest request, Reply<Void> callback);
        void onGoogleAuthHandler(ThirdPartyServerRequest request, Reply<Void> callback);
        void onGoogleErrorHandler(ThirdPartyServerRequest request, Reply<Void> callback);
        /** Sets up an instance of `ThirdPartyServerHostApi` to handle messages through the `binaryMessenger` */
        static void setUp(BinaryMessenger binaryMessenger, ThirdPartyServerApi.ThirdPartyServerHostApi api) {
            {
                // The channel name is the address the Flutter side sends to; a message under any
                // other name never reaches this handler.
                BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ThirdPartyServerHostApi.onGoogleAuthHandler", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                // A fresh map per message, filled either by the reply callback or
                                // by the catch below before it is sent.
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    @SuppressWarnings("ConstantConditions")
                                    ThirdPartyServerRequest input = ThirdPartyServerRequest.fromMap((Map<String, Object>) message);
                                    api.onGoogleAuthHandler(input, (Void output) -> { replyGoogleAuth(wrapped, reply, output); });
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    // With no handler, the channel's handler is removed so this name stops being
                    // served from here.
                    channel.setMessageHandler(null);
                }
            }
            {
                // Same pattern as above, for error reports.
                BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ThirdPartyServerHostApi.onGoogleErrorHandler", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    @SuppressWarnings("ConstantConditions")
                                    ThirdPartyServerRequest input = ThirdPartyServerRequest.fromMap((Map<String, Object>) message);
                                    api.onGoogleErrorHandler(input, (Void output) -> { replyGoogleError(wrapped, reply, output); });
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
                // Same pattern again, for the linking call.
                BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ThirdPartyServerHostApi.goToBindGoogleLink", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    @SuppressWarnings("ConstantConditions")
                                    ThirdPartyServerRequest input = ThirdPartyServerRequest.fromMap((Map<String, Object>) message);
                                    api.goToBindGoogleLink(input, (Void output) -> { replyGoToBind(wrapped, reply, output); });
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

        /**
         * The Void output carries nothing, so every success reply is the same map with result
         * null; the three helpers differ only by name.
         */
        private static void replyGoToBind(Map<String, Object> wrapped, BasicMessageChannel.Reply<Object> reply, Void output) {
            wrapped.put("result", null);
            reply.reply(wrapped);
        }

        private static void replyGoogleAuth(Map<String, Object> wrapped, BasicMessageChannel.Reply<Object> reply, Void output) {
            wrapped.put("result", null);
            reply.reply(wrapped);
        }

        private static void replyGoogleError(Map<String, Object> wrapped, BasicMessageChannel.Reply<Object> reply, Void output) {
            wrapped.put("result", null);
            reply.reply(wrapped);
        }
    }
}

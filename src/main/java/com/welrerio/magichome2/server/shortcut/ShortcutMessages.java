/*
 * Defines the shortcut channel contract between Dart and Android. setUp binds a ShortcutHostApi to
 * two incoming channels. Each handler decodes the message into a ShortcutRequest and passes a
 * reply callback that wraps the ShortcutResponse map under "result". Because the reply is sent
 * from that callback, an implementation may answer later, but it must call success once.
 */
package com.welrerio.magichome2.server.shortcut;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class ShortcutMessages {

    /**
     * Builds the error entry returned to Dart: "message" comes from toString, "code" from the
     * simple class name, and "details" is always null.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put(
                "details", null);
        return errorMap;
    }


    /**
     * Generated interface from Pigeon that represents a handler of messages from Flutter.
     */
    public interface ShortcutHostApi {
        void createLaunchShortcut(@NonNull ShortcutRequest params, @NonNull ShortcutMessages.ShortcutReply<ShortcutResponse> callback);

        void pinShortcutSupported(@NonNull ShortcutRequest arg, @NonNull ShortcutMessages.ShortcutReply<ShortcutResponse> callback);

        /**
         * Sets up an instance of `ShortcutHostApi` to handle messages through the `binaryMessenger`.
         */
        static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable ShortcutHostApi api) {
            {
                // Passing a null api removes both handlers, which is how detaching stops requests.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ShortcutHostApi.createLaunchShortcut", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Only exceptions thrown while this call runs are caught; a
                                    // failure inside a later asynchronous step is not reported
                                    // here.
                                    api.createLaunchShortcut(ShortcutRequest.fromMap((Map<String, Object>) message), ret ->  replyCreateLaunchShortcut(wrapped, reply, ret));
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                    // On this path the map carries "error" and no "result".
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                // The second channel is set up the same way as the first.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ShortcutHostApi.pinShortcutSupported", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // FlutterShortcutServer does not read the params of this
                                    // request.
                                    api.pinShortcutSupported(ShortcutRequest.fromMap((Map<String, Object>) message), ret ->  replyPinShortcutSupported(wrapped, reply, ret));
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
         * Both reply helpers put the response map under "result" in the handler's wrapper map
         * before sending it.
         */
        private static void replyPinShortcutSupported( Map<String, Object> wrapped, BasicMessageChannel.Reply<Object> reply, ShortcutResponse shortcutResponseReply) {
            wrapped.put("result", shortcutResponseReply.toMap());
            reply.reply(wrapped);
        }

        private static void replyCreateLaunchShortcut( Map<String, Object> wrapped, BasicMessageChannel.Reply<Object> reply, ShortcutResponse shortcutResponseReply) {
            wrapped.put("result", shortcutResponseReply.toMap());
            reply.reply(wrapped);
        }
    }

    /**
     * 数据类
     */
    public static class ShortcutRequest {
        /**
         * Untyped request payload; callers cast its entries themselves.
         */
        private Map<Object, Object> params;

        public Map<Object, Object> getParams() {
            return params;
        }

        /**
         * Reads the request from the map sent by Flutter.
         */
        static ShortcutRequest fromMap(Map<String, Object> map) {
            ShortcutRequest bean = new ShortcutRequest();
            // A message without a "params" key leaves params null.
            bean.params = (Map<Object, Object>) map.get("params");
            return bean;
        }

    }

    public static class ShortcutResponse {

        /**
         * FlutterShortcutServer uses code 0 for success and 400 when pinning is unsupported.
         */
        private Long code;
        private String msg;
        private String data;

        public void setCode(Long code) {
            this.code = code;
        }


        /**
         * The text is stored in data, so Dart reads it under "data", not "msg".
         */
        public void setMessage(String message) {
            data = message;
        }

        /**
         * Converts this instance of `ShortcutResponse` into a Map instance, ready to be
         * serialized into binary for sending over a channel.
         */
         Map<String, Object> toMap() {
            // All three keys are always present, with null for unset fields; for example, code 0
            // with message "true" gives {code: 0, msg: null, data: "true"}.
            Map<String, Object> output = new HashMap<>();
            output.put("code", code);
            output.put("msg", msg);
            output.put("data", data);
            return output;
        }

    }

    /**
     * Public interface for sending reply.
     */
    public interface ShortcutReply<T> {
        /**
         * Called with the response, which the channel wrapper then sends to Dart.
         */
        void success(T reply);
    }
}

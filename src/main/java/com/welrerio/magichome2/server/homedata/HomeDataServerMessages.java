/*
 * Defines the channels and the map format for home data between Android and Dart, encoded with
 * StandardMessageCodec. HomeBean wraps one JSON string stored under the "json" key.
 * HomeDataServerHostApi.setUp binds a Java handler to the incoming onHomeDataChang channel and
 * answers each message with a map holding either "result" or "error". HomeDataServerFlutterApi
 * sends requests to Dart on its own channels and hands each reply to a callback.
 */
package com.welrerio.magichome2.server.homedata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * 共享数据服务
 */
public class HomeDataServerMessages {
    /**
     * Turns a thrown exception into the error map sent back to Dart: "message" is its toString,
     * "code" is its simple class name and "details" is always null. For example, an
     * IllegalStateException gives code "IllegalStateException".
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
     * 家庭数据
     */
    public static class HomeBean {
        private String json;

        static HomeBean fromMap(Map<String, Object> map) {
            HomeBean homeBean = new HomeBean();
            // A missing "json" key gives a null json, and a non-string value makes this cast throw
            // ClassCastException.
            homeBean.json = (String) map.get("json");
            return homeBean;
        }

        public String getJson() {
            return json;
        }
    }

    /**
     * Generated interface from Pigeon that represents a handler of messages from Flutter.
     */
    public interface HomeDataServerHostApi {

        void onHomeDataChang(@NonNull HomeDataServerMessages.HomeBean arg);

        /**
         * Sets up an instance of `HomeDataServerHostApi` to handle messages through the `binaryMessenger`.
         */
        static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable HomeDataServerHostApi api) {
            {
                // The channel name must match the one Dart sends on, or its messages get no
                // handler.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.HomeDataServerHostApi.onHomeDataChang", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Errors and runtime exceptions from the map cast or from the
                                    // handler are caught and sent back as an "error" entry, so the
                                    // channel handler never throws.
                                    api.onHomeDataChang(HomeDataServerMessages.HomeBean.fromMap((Map<String, Object>) message));
                                    wrapped.put("result", null);
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                // Exactly one reply goes out per message, on success and on
                                // failure.
                                reply.reply(wrapped);
                            });
                } else {
                    // A null api clears the handler, so the channel stops answering.
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /**
     * Generated class from Pigeon that represents Flutter messages that can be called from Java.
     */
    public static class HomeDataServerFlutterApi {
        private final BinaryMessenger binaryMessenger;

        public HomeDataServerFlutterApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Public interface for sending reply.
         */
        public interface HomeDataReply<T> {
            void reply(T reply);
        }

        public void addHomeDataChangListener(@NonNull HomeDataReply<Void> callback) {
            final String channelName = "dev.flutter.pigeon.HomeDataServerFlutterApi.addHomeDataChangListener";
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, channelName, new StandardMessageCodec());
            // Sends a null message; whatever Dart replies, the callback always receives null.
            channel.send(
                    null,
                    channelReply -> callback.reply(null));
        }

        public void getHomeBean(@NonNull HomeDataReply<HomeBean> callback) {
            final String channelName = "dev.flutter.pigeon.HomeDataServerFlutterApi.getHomeBean";
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, channelName, new StandardMessageCodec());
            // Dart's reply is cast to a map and decoded through HomeBean.fromMap before the
            // callback runs.
            channel.send(
                    null,
                    channelReply -> callback.reply(HomeBean.fromMap((Map<String, Object>) channelReply)));
        }
    }
}

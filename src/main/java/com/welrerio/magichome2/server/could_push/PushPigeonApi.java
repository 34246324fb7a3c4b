/*
 * Bridges push calls between Dart and Java over Flutter message channels in Pigeon's style.
 * PushHostApi.setUp binds three named channels to a Java implementation. Each incoming message is
 * a map that is decoded into PushParams and passed to the matching method. The PushResult the
 * method later hands to its callback goes back as a map under "result", and a thrown error goes
 * back under "error". PushFlutterApi works the other way, sending PushParams to Dart and decoding
 * the reply into PushResult; the map keys are the contract with the Dart side.
 */
package com.welrerio.magichome2.server.could_push;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class PushPigeonApi {
    /**
     * The host implementation calls this once with the method's outcome. The reply to Dart is sent
     * only when it is called, so an implementation that never calls it leaves the Dart call
     * unanswered.
     */
    public interface ResultCallback<T> {
        void success(T val);
    }

    /**
     * Builds the error payload sent to Dart: code is the simple class name and message is
     * toString. For example, new IllegalStateException("busy") gives code "IllegalStateException"
     * and message "java.lang.IllegalStateException: busy"; details is always null.
     */
    private static Map<String, Object> errorToMap(Throwable error) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", error.toString());
        errorMap.put("code", error.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * Java side of the calls Dart makes. Each method reports through its callback rather than a
     * return value, so the work may finish after the method returns.
     */
    @SuppressWarnings("unchecked")
    public interface PushHostApi {
        /** 初始化推送 */
        void initPush(PushPigeonApi.PushParams pushParams, ResultCallback<PushPigeonApi.PushResult> result);
        /** 获取绑定设备的推送参数 */
        void getBindDevicePushParams(PushPigeonApi.PushParams pushParams, ResultCallback<PushPigeonApi.PushResult> result);
        /** 启动推送 */
        void enablePush(PushPigeonApi.PushParams pushParams, ResultCallback<PushPigeonApi.PushResult> result);

        /** Sets up an instance of `PushHostApi` to handle messages through the `binaryMessenger`. */
        static void setUp(BinaryMessenger binaryMessenger, PushHostApi api) {
            {
                // The channel name and codec must match the Dart side exactly, or messages never
                // reach this handler.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.PushHostApi.initPush", new StandardMessageCodec());
                // Passing null for api removes the handler from this channel.
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // The message is cast to a map; a message that is not a map throws
                            // ClassCastException, which the catch below turns into an error reply.
                            PushPigeonApi.PushParams arg_pushParams = PushPigeonApi.PushParams.fromMap((Map<String, Object>) message);
                            api.initPush(arg_pushParams, output -> {
                                wrapped.put("result", output.toMap());
                                reply.reply(wrapped);
                            });
                        }
                        catch (Error | RuntimeException exception) {
                            // Only exceptions thrown while the method runs synchronously land
                            // here. A failure after the method has returned must be reported
                            // through the callback, or Dart gets no reply.
                            wrapped.put("error", errorToMap(exception));
                            reply.reply(wrapped);
                        }
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                // getBindDevicePushParams and enablePush use the same decode, call and wrap steps
                // as initPush, each on its own channel name.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.PushHostApi.getBindDevicePushParams", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            PushPigeonApi.PushParams arg_pushParams = PushPigeonApi.PushParams.fromMap((Map<String, Object>) message);
                            api.getBindDevicePushParams(arg_pushParams, output -> {
                                wrapped.put("result", output.toMap());
                                reply.reply(wrapped);
                            });
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", errorToMap(exception));
                            reply.reply(wrapped);
                        }
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.PushHostApi.enablePush", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            PushPigeonApi.PushParams arg_pushParams = PushPigeonApi.PushParams.fromMap((Map<String, Object>) message);
                            api.enablePush(arg_pushParams, output -> {
                                wrapped.put("result", output.toMap());
                                reply.reply(wrapped);
                            });
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", errorToMap(exception));
                            reply.reply(wrapped);
                        }
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /**
     * Generated class from Pigeon that represents Flutter messages that can be called from Java.
     */
    public static class PushFlutterApi {
        private final BinaryMessenger binaryMessenger;
        public PushFlutterApi(BinaryMessenger argBinaryMessenger){
            this.binaryMessenger = argBinaryMessenger;
        }
        public interface Reply<T> {
            void reply(T reply);
        }

        /** 接收信息 */
        @SuppressWarnings("unchecked")
        public void sendPushMessage(PushPigeonApi.PushParams arg_pushParams, Reply<PushPigeonApi.PushResult> callback) {
            final BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.PushFlutterApi.onPushMessageReceive", new StandardMessageCodec());
            // The reply map is decoded through PushResult.fromMap, so its keys must be "code",
            // "msg" and "data"; with no Dart handler there is no reply, and the caller gets null.
            channel.send(arg_pushParams.toMap(), channelReply -> {
                callback.reply(channelReply == null ? null : PushPigeonApi.PushResult.fromMap((Map<String, Object>) channelReply));
            });
        }
    }
    /**
     * Carries an untyped map under the single key "params". fromMap and toMap are inverses, and a
     * message without that key yields null params.
     */
    public static class PushParams {
        private Map<Object, Object> params;
        public Map<Object, Object> getParams() {
            return params;
        }
        public void setParams(Map<Object, Object> setterArg) {
            this.params = setterArg;
        }


        @SuppressWarnings("unchecked")
        static PushParams fromMap(Map<String, Object> map) {
            PushParams fromMapResult = new PushParams();
            Object params = map.get("params");
            // Only the Map type is checked at runtime; key and value types are not, because
            // generics are erased.
            fromMapResult.params = (Map<Object, Object>)params;
            return fromMapResult;
        }
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("params", params);
            return toMapResult;
        }
    }

    public static class PushResult {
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


        static PushResult fromMap(Map<String, Object> map) {
            PushResult fromMapResult = new PushResult();
            Object code = map.get("code");
            // StandardMessageCodec decodes whole numbers that fit in 32 bits as Integer and larger
            // ones as Long, so an Integer is widened first. For example, a reply code of 200
            // arrives as Integer 200 and is stored as 200L.
            if ((code != null) && (code instanceof Integer)) code = ((Integer)code).longValue();
            fromMapResult.code = (Long)code;
            Object msg = map.get("msg");
            fromMapResult.msg = (String)msg;
            Object data = map.get("data");
            fromMapResult.data = (String)data;
            return fromMapResult;
        }
        /**
         * Null fields are sent as null values under their keys, not left out.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("code", code);
            toMapResult.put("msg", msg);
            toMapResult.put("data", data);
            return toMapResult;
        }
    }
}

/*
 * Defines the message contract between Flutter and this native side: three BasicMessageChannels,
 * one each for jumpNativePage, callNativeForResult and callNative, all carrying maps encoded with
 * StandardMessageCodec. Incoming maps become NativeCallRequest or JumpPageRequest through fromMap,
 * and the implementation's NativeResponse goes back through toMap. Every reply is a map holding
 * either "result" or "error"; the error map comes from errorMap when the handler throws an Error
 * or RuntimeException before it returns. callNative replies right away, while the two callback
 * methods reply only when the implementation calls ResultCallback.success, which may be later.
 */
package com.welrerio.magichome2.server.common;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析native框架命令的工具类
 *
 */
public class NativeCommonApi {

    /**
     * Turns a throwable into the error map Flutter reads: for an IllegalStateException, "code" is
     * "IllegalStateException", "message" is its toString(), and "details" is always null.
     */
    private static Map<String, Object> errorMap(Throwable tr) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", tr.toString());
        errorMap.put("code", tr.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }


    /**
     *  Native请求以及回调对象
     */
    public static class NativeCallRequest {
        private String action;
        private String data;

        /**
         * 行为动作
         */
        public String getAction() {
            return action;
        }

        /**
         * 请求的数据
         */
        public String getData() {
            return data;
        }

        /**
         * Reads the "action" and "data" strings from the decoded map; a missing key leaves that
         * field null, and a non-string value throws ClassCastException, which the channel handlers
         * report as an error.
         */
        static NativeCallRequest fromMap(Map<String, Object> map) {
            NativeCallRequest instance = new NativeCallRequest();
            instance.action = (String) map.get("action");
            instance.data = (String) map.get("data");
            return instance;
        }



    }

    /**
     *  用于请求的response返回值
     */
    public static class NativeResponse {
        private Long code;
        private String msg;
        private String data;

        public void setCode(Long code) {
            this.code = code;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        /**
         * Builds the map sent back to Flutter under "result"; fields never set are sent as null,
         * so a response with only setCode(0L) gives msg and data null.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("code", code);
            toMapResult.put("msg", msg);
            toMapResult.put("data", data);
            return toMapResult;
        }
    }

    /**
     *  结果回调
     */
    public interface ResultCallback<T> {
        void success(T result);
    }

    public interface NativeCommonHostApi  {

        void callNative(NativeCallRequest request);

        void callNativeForResult(NativeCallRequest request, ResultCallback<NativeResponse> callback);

        void jumpNativePage(JumpPageRequest request, ResultCallback<NativeResponse> callback);

        /**
         * Passing a null api clears all three handlers, so the channels stop answering.
         */
        static void setUp(BinaryMessenger binaryMessenger, NativeCommonHostApi api) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.NativeCommonHostApi.jumpNativePage", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler((message, reply) -> {
                    handleJumpNativePage(api,message,reply);
                });
            } else {
                channel.setMessageHandler(null);
            }


            BasicMessageChannel<Object> callNativeForResult =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.NativeCommonHostApi.callNativeForResult", new StandardMessageCodec());
            if (api != null) {
                callNativeForResult.setMessageHandler((message, reply) -> {
                    handleCallNativeForResult(api,message,reply);
                });
            } else {
                callNativeForResult.setMessageHandler(null);
            }



            BasicMessageChannel<Object> callNative =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.NativeCommonHostApi.callNative", new StandardMessageCodec());
            if (api != null) {
                callNative.setMessageHandler((message, reply) -> {
                    handleCallNative(api,message,reply);
                });
            } else {
                callNative.setMessageHandler(null);
            }



        }



        /**
         * No reply is sent here on success; it is sent when the implementation calls the callback,
         * so the wrapped map and reply are captured in the lambda.
         */
        private static void handleJumpNativePage(NativeCommonHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {

            Map<String, Object> wrapped = new HashMap<>();

            try {
                JumpPageRequest requestArg = JumpPageRequest.fromMap((Map<String, Object>) message);

                ResultCallback<NativeResponse> resultCallback = result -> replyJumpResult(wrapped, reply, result);

                api.jumpNativePage(requestArg,resultCallback);
            } catch (Error | RuntimeException exception) {
                // Only exceptions thrown before jumpNativePage returns get here; a failure inside
                // a later callback is not caught by this block.
                wrapped.put("error", errorMap(exception));
                reply.reply(wrapped);
            }




        }


        /**
         * Same pattern as handleJumpNativePage: a success reply waits for the callback, and a
         * synchronous throw is answered at once with an error.
         */
        private static void handleCallNativeForResult(NativeCommonHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {

            Map<String, Object> wrapped = new HashMap<>();

            try {
                NativeCallRequest requestArg = NativeCallRequest.fromMap((Map<String, Object>) message);

                ResultCallback<NativeResponse> resultCallback = result -> replyCallResult(wrapped, reply, result);

                api.callNativeForResult(requestArg,resultCallback);
            } catch (Error | RuntimeException exception) {
                wrapped.put("error", errorMap(exception));
                reply.reply(wrapped);
            }




        }

        /**
         * Replies exactly once on every path, with "result" null on success or "error" when
         * parsing or callNative throws.
         */
        private static void handleCallNative(NativeCommonHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {

            Map<String, Object> wrapped = new HashMap<>();

            try {
                NativeCallRequest requestArg = NativeCallRequest.fromMap((Map<String, Object>) message);

                api.callNative(requestArg);
                wrapped.put("result", null);
            } catch (Error | RuntimeException exception) {
                wrapped.put("error", errorMap(exception));
            }
            reply.reply(wrapped);
        }



        /**
         * Sends the jump result wrapped under "result"; it runs on whatever thread calls the
         * callback, which for page jumps is the activity-result delivery.
         */
        private static void replyJumpResult(Map<String,Object> wrapped,BasicMessageChannel.Reply<Object> reply, NativeResponse result){

            wrapped.put("result", result.toMap());
            reply.reply(wrapped);

        }

        /**
         * Wraps and sends the callNativeForResult response in the same shape as replyJumpResult.
         */
        private static void replyCallResult(Map<String,Object> wrapped,BasicMessageChannel.Reply<Object> reply, NativeResponse result){

            wrapped.put("result", result.toMap());
            reply.reply(wrapped);

        }


    }


    public static class JumpPageRequest {
        private Map<Object,Object> params;

        /**
         *  页面的参数传递
         */
        public Map<Object,Object> getParams() {
            return params;
        }

        static JumpPageRequest fromMap(Map<String, Object> map) {
            JumpPageRequest instance = new JumpPageRequest();
            // The params value is cast unchecked; an absent "params" key gives null params, which
            // jumpNativePage routes to the map page.
            instance.params = (Map<Object,Object>) map.get("params");
            return instance;
        }


    }




}

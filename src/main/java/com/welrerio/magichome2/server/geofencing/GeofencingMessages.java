/*
 * Handles the platform side of a Flutter message channel for updating geofences. setUp binds the
 * "updateGeofencing" channel to a GeofencingHostApi. Each incoming message becomes an
 * UpdateRequest, which is passed to the api along with a callback. The reply is a map holding
 * either "result" (the GeofencingResult as code/msg/data) or "error", built by wrapError when the
 * api throws synchronously.
 */
package com.welrerio.magichome2.server.geofencing;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class GeofencingMessages {

    /**
     * The error carries the exception's toString as "message" and its simple class name as "code".
     * "details" is always null.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }


    public static class GeofencingResult {
        private Long code;
        private String msg;
        private String data;

        public void setCode(Long code) {
            this.code = code;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("code", this.code);
            toMapResult.put("msg", this.msg);
            toMapResult.put("data", this.data);
            return toMapResult;
        }
    }

    public static class UpdateRequest {
        private Map<Object, Object> params;

        public UpdateRequest() {
        }

        public Map<Object, Object> getParams() {
            return this.params;
        }

        static UpdateRequest fromMap(Map<String, Object> map) {
            UpdateRequest fromMapResult = new UpdateRequest();
            // Unchecked cast. A message without "params" yields a null map, which getParams then
            // returns.
            fromMapResult.params = ((Map<Object, Object>) map.get("params"));
            return fromMapResult;
        }
    }

    public interface GeofencingHostApi {
        /**
         * Update Geo-Fencing Api
         */
        void updateGeofencing(UpdateRequest request, SuccessCallback<GeofencingResult> callback);

        /**
         * Sets up an instance of `GeofencingHostApi` to handle messages through the `binaryMessenger`.
         */
        static void setUp(BinaryMessenger binaryMessenger, GeofencingMessages.GeofencingHostApi api) {
            {
                BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                        binaryMessenger, "dev.flutter.pigeon.GeofencingHostApi.updateGeofencing", new StandardMessageCodec());
                // Passing a null api clears the handler, so the channel stops answering.
                channel.setMessageHandler(api != null ? (message, reply) -> handleUpdateGeofencing(api, message, reply) : null);
            }
        }

        /**
         * 返回结果
         */
        private static void replyResult(Map map, BasicMessageChannel.Reply reply, GeofencingResult result) {
            map.put("result", result.toMap());
            reply.reply(map);
        }

        private static void handleUpdateGeofencing(GeofencingHostApi api, Object message, BasicMessageChannel.Reply reply) {
            // One map per message. Either the result callback or the catch block fills it before
            // replying.
            final Map map = new HashMap();
            try {
                // Only exceptions thrown before updateGeofencing returns reach the catch. Failures
                // that happen later must be reported through the callback.
                api.updateGeofencing(UpdateRequest.fromMap((Map) message), result ->replyResult(map, reply, result));
            } catch (Error | RuntimeException e) {
                map.put("error", wrapError(e));
                reply.reply(map);
            }
        }
    }

    public interface SuccessCallback<T> {

        void success(T result);
    }
}

/*
 * Carries requests and replies between Dart and the BLE bind host code as StandardMessageCodec
 * maps, with one BasicMessageChannel per method. setUp registers a handler for each host method.
 * That handler decodes the map into a Request, calls the api and replies once the api's callback
 * fires. BleBindFlutterApi goes the other way: it sends a Request to Dart and decodes the reply
 * into a Response. Request and Response convert to and from the plain maps the codec writes.
 */
package com.welrerio.magichome2.server.device_bind;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages and channels of the BLE bind pigeon API (BleBindDeviceServer, BindResponses), on
 * "dev.flutter.pigeon.BleBindHostApi.*" and "dev.flutter.pigeon.BleBindFlutterApi.*". A request
 * is {"params": map}; a host reply is {"result": {code, msg, data}} or {"error": {...}}.
 */
public class BleBindMessages {

    public static class Request {
        /**
         * Keys and values are whatever the codec decoded from Dart, so callers must cast them.
         */
        private Map<Object, Object> params;

        public Map<Object, Object> getParams() {
            return params;
        }

        public void setParams(Map<Object, Object> params) {
            this.params = params;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("params", params);
            return map;
        }

        static Request fromMap(Map<String, Object> map) {
            Request request = new Request();
            // Unchecked cast; a message without "params" gives a Request with null params.
            request.params = (Map<Object, Object>) map.get("params");
            return request;
        }
    }

    public static class Response {
        /**
         * Boxed so an unset code is sent as null rather than 0.
         */
        private Long code;
        private String msg;
        private String data;

        public void setCode(long setterArg) {
            this.code = setterArg;
        }

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        public void setData(String setterArg) {
            this.data = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            // Unset fields are written as null values, so Dart always sees all three keys.
            map.put("code", code);
            map.put("msg", msg);
            map.put("data", data);
            return map;
        }

        static Response fromMap(Map<String, Object> map) {
            Response response = new Response();
            Object code = map.get("code");
            // Read as Number because the codec decodes integers that fit 32 bits as Integer and
            // larger ones as Long.
            response.code = code == null ? null : ((Number) code).longValue();
            response.msg = (String) map.get("msg");
            response.data = (String) map.get("data");
            return response;
        }
    }

    /**
     * Calling success is what sends the reply to Dart.
     */
    public interface SuccessCallback<T> {
        void success(T result);
    }

    public interface BleBindHostApi {
        void startScan(Request request, SuccessCallback<Response> callback);

        void stopScan(Request request, SuccessCallback<Response> callback);

        void connectDevice(Request request, SuccessCallback<Response> callback);

        void disConnectDevice(Request request, SuccessCallback<Response> callback);

        void writeData(Request request, SuccessCallback<Response> callback);

        void getCurrentConnectInfo(Request request, SuccessCallback<Response> callback);

        void getBindNeedPermissions(Request request, SuccessCallback<Response> callback);

        void requestBindPermissions(Request request, SuccessCallback<Response> callback);

        /** Sets up api to handle the messages of every method; a null api clears the handlers. */
        static void setUp(BinaryMessenger binaryMessenger, BleBindHostApi api) {
            // Channel names are built from these strings, so they must match the Dart method names
            // exactly.
            bind(binaryMessenger, "startScan", api == null ? null : api::startScan);
            bind(binaryMessenger, "stopScan", api == null ? null : api::stopScan);
            bind(binaryMessenger, "connectDevice", api == null ? null : api::connectDevice);
            bind(binaryMessenger, "disConnectDevice", api == null ? null : api::disConnectDevice);
            bind(binaryMessenger, "writeData", api == null ? null : api::writeData);
            bind(binaryMessenger, "getCurrentConnectInfo", api == null ? null : api::getCurrentConnectInfo);
            bind(binaryMessenger, "getBindNeedPermissions", api == null ? null : api::getBindNeedPermissions);
            bind(binaryMessenger, "requestBindPermissions", api == null ? null : api::requestBindPermissions);
        }
    }

    private interface HostMethod {
        void call(Request request, SuccessCallback<Response> callback);
    }

    private static void bind(BinaryMessenger binaryMessenger, String method, HostMethod hostMethod) {
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger,
                "dev.flutter.pigeon.BleBindHostApi." + method, new StandardMessageCodec());
        if (hostMethod == null) {
            channel.setMessageHandler(null);
            return;
        }
        channel.setMessageHandler((message, reply) -> {
            Map<String, Object> wrapped = new HashMap<>();
            try {
                // The reply goes out only when the api calls success, which may happen later; if
                // it never does, Dart gets no answer.
                hostMethod.call(Request.fromMap((Map<String, Object>) message), result -> {
                    wrapped.put("result", result.toMap());
                    reply.reply(wrapped);
                });
            } catch (Error | RuntimeException exception) {
                // Only exceptions thrown while call runs land here. For example, a message that is
                // not a map raises ClassCastException, which is sent back with code
                // "ClassCastException" and its toString as the message.
                Map<String, Object> error = new HashMap<>();
                error.put("message", exception.toString());
                error.put("code", exception.getClass().getSimpleName());
                error.put("details", null);
                wrapped.put("error", error);
                reply.reply(wrapped);
            }
        });
    }

    /** Android-to-Dart calls; the reply is handed on decoded, or null when Dart gave none. */
    public static class BleBindFlutterApi {
        private final BinaryMessenger binaryMessenger;

        public BleBindFlutterApi(BinaryMessenger binaryMessenger) {
            this.binaryMessenger = binaryMessenger;
        }

        public interface Reply<T> {
            void reply(T reply);
        }

        public void notifyDeviceScan(Request request, Reply<Response> callback) {
            send("notifyDeviceScan", request, callback);
        }

        public void notifyPermissionChange(Request request, Reply<Response> callback) {
            send("notifyPermissionChange", request, callback);
        }

        private void send(String method, Request request, Reply<Response> callback) {
            // A new channel per call is enough, since the name alone routes the message; the reply
            // arrives asynchronously through the lambda.
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.BleBindFlutterApi." + method,
                    new StandardMessageCodec()).send(request.toMap(),
                    reply -> callback.reply(reply == null ? null : Response.fromMap((Map<String, Object>) reply)));
        }
    }
}

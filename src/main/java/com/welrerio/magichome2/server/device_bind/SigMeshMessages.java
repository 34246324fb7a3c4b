/*
 * Bridges the SIG mesh bind calls between Dart and Android as StandardMessageCodec maps, with one
 * BasicMessageChannel per method. SigMeshBindHostApi.setUp registers each host method through
 * setUpMethod. setUpMethod turns an incoming map into a Request, invokes the method on the api and
 * answers with a result or error envelope. SigMeshFlutterApi sends scan notifications to Dart.
 * Only Request can be decoded from a map; Response is only encoded.
 */
package com.welrerio.magichome2.server.device_bind;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages and channels of the SIG mesh bind host API ("dev.flutter.pigeon.SigMeshBindHostApi.*")
 * and Flutter API ("dev.flutter.pigeon.SigMeshFlutterApi.*").
 */
public class SigMeshMessages {

    /**
     * Example: an IllegalStateException becomes {message: its toString, code:
     * "IllegalStateException", details: null}.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    public interface SuccessCallback<T> {
        void success(T result);
    }

    public static class Request {
        /**
         * Values as decoded from Dart; callers cast them.
         */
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

        static Request fromMap(Map<String, Object> map) {
            Request fromMapResult = new Request();
            // Raw cast; a missing "params" key leaves params null, and a message that is not a map
            // throws ClassCastException into the handler's catch.
            fromMapResult.params = (Map) map.get("params");
            return fromMapResult;
        }
    }

    public static class Response {
        /**
         * Boxed, and setCode accepts null, so a reply can go out with a null code.
         */
        private Long code;
        private String msg;
        private String data;

        public void setCode(Long setterArg) {
            this.code = setterArg;
        }

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        public void setData(String setterArg) {
            this.data = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // Every key is written even when unset.
            toMapResult.put("code", code);
            toMapResult.put("msg", msg);
            toMapResult.put("data", data);
            return toMapResult;
        }
    }

    /**
     * Takes the api explicitly so that unbound method references such as
     * SigMeshBindHostApi::startScan can be passed, one per channel.
     */
    private interface Method {
        void call(SigMeshBindHostApi api, Request request, SuccessCallback<Response> callback);
    }

    private static void setUpMethod(BinaryMessenger binaryMessenger, String name, SigMeshBindHostApi api, Method method) {
        BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.SigMeshBindHostApi." + name, new StandardMessageCodec());
        // A null api clears this channel's handler instead of registering one.
        if (api == null) {
            channel.setMessageHandler(null);
            return;
        }
        channel.setMessageHandler((message, reply) -> {
            Map<String, Object> wrapped = new HashMap<>();
            try {
                // The envelope {"result": map} is sent only when the api calls success; nothing is
                // sent if it never does.
                method.call(api, Request.fromMap((Map<String, Object>) message), result -> {
                    wrapped.put("result", result.toMap());
                    reply.reply(wrapped);
                });
            } catch (Error | RuntimeException exception) {
                // Only what call throws synchronously is caught here and answered as {"error":
                // map}.
                wrapped.put("error", wrapError(exception));
                reply.reply(wrapped);
            }
        });
    }

    public interface SigMeshBindHostApi {
        /**
         * Registers all ten methods; calling it again with null detaches them.
         */
        static void setUp(BinaryMessenger binaryMessenger, SigMeshBindHostApi api) {
            setUpMethod(binaryMessenger, "startScan", api, SigMeshBindHostApi::startScan);
            setUpMethod(binaryMessenger, "stopScan", api, SigMeshBindHostApi::stopScan);
            setUpMethod(binaryMessenger, "connectDevice", api, SigMeshBindHostApi::connectDevice);
            setUpMethod(binaryMessenger, "disConnectDevice", api, SigMeshBindHostApi::disConnectDevice);
            setUpMethod(binaryMessenger, "getCurrentConnectInfo", api, SigMeshBindHostApi::getCurrentConnectInfo);
            setUpMethod(binaryMessenger, "identifyNode", api, SigMeshBindHostApi::identifyNode);
            setUpMethod(binaryMessenger, "startProvisioning", api, SigMeshBindHostApi::startProvisioning);
            setUpMethod(binaryMessenger, "configDevice", api, SigMeshBindHostApi::configDevice);
            setUpMethod(binaryMessenger, "bindAppKey", api, SigMeshBindHostApi::bindAppKey);
            setUpMethod(binaryMessenger, "sendData", api, SigMeshBindHostApi::sendData);
        }

        void startScan(Request request, SuccessCallback<Response> callback);

        void stopScan(Request request, SuccessCallback<Response> callback);

        void connectDevice(Request request, SuccessCallback<Response> callback);

        void disConnectDevice(Request request, SuccessCallback<Response> callback);

        void getCurrentConnectInfo(Request request, SuccessCallback<Response> callback);

        void identifyNode(Request request, SuccessCallback<Response> callback);

        void startProvisioning(Request request, SuccessCallback<Response> callback);

        void configDevice(Request request, SuccessCallback<Response> callback);

        void bindAppKey(Request request, SuccessCallback<Response> callback);

        void sendData(Request request, SuccessCallback<Response> callback);
    }

    public static class SigMeshFlutterApi {
        private final BinaryMessenger binaryMessenger;

        public SigMeshFlutterApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        public interface Reply<T> {
            void reply(T reply);
        }

        public void notifyDeviceScan(Request requestArg, Reply<Object> callback) {
            // A new channel per call; the name alone routes the message.
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.SigMeshFlutterApi.notifyDeviceScan", new StandardMessageCodec());
            // The raw reply object from Dart is passed on undecoded, null when Dart had no handler
            // or returned nothing; callback must not be null, since callback::reply dereferences
            // it here.
            channel.send(requestArg.toMap(), callback::reply);
        }
    }
}

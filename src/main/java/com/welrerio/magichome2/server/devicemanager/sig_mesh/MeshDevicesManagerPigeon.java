/*
 * Connects the SIG mesh device manager on Android with Dart. setup registers the start, stop,
 * network state, network info update and ota handlers, each on its own channel through
 * setupMethod. The Flutter API pushes network state changes and OTA status to Dart. Requests
 * travel as {"params": map} and answers as {"result": map} or {"error": map}, all encoded by
 * StandardMessageCodec.
 */
package com.welrerio.magichome2.server.devicemanager.sig_mesh;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages and channels of the SIG mesh device manager host API
 * ("dev.flutter.pigeon.MeshDevicesManagerHostApi.*") and Flutter API
 * ("dev.flutter.pigeon.MeshDevicesManagerFlutterApi.*").
 */
public class MeshDevicesManagerPigeon {

    /**
     * Copies the exception's toString and simple class name; details is always null.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    public interface MeshResult<T> {
        void success(T result);
    }

    public static class MeshRequest {
        /**
         * Holds whatever map Dart sent; its entries are not checked here.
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

        static MeshRequest fromMap(Map<String, Object> map) {
            MeshRequest fromMapResult = new MeshRequest();
            // Missing "params" gives null params; the cast is unchecked.
            fromMapResult.params = (Map) map.get("params");
            return fromMapResult;
        }
    }

    public static class MeshResponse {
        /**
         * Boxed, so an unset code reaches Dart as null.
         */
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
            // The message field goes out under the key "msg", not "message", so Dart must read
            // "msg".
            toMapResult.put("msg", message);
            toMapResult.put("data", data);
            return toMapResult;
        }
    }

    private interface Method {
        /**
         * The api is passed in so each entry can be an unbound method reference such as
         * MeshDevicesManagerHostApi::start.
         */
        void call(MeshDevicesManagerHostApi api, MeshRequest request, MeshResult<MeshResponse> result);
    }

    private static void setupMethod(BinaryMessenger binaryMessenger, String name, MeshDevicesManagerHostApi api, Method method) {
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.MeshDevicesManagerHostApi." + name, new StandardMessageCodec());
        // With a null api the handler is removed instead.
        if (api == null) {
            channel.setMessageHandler(null);
            return;
        }
        channel.setMessageHandler((message, reply) -> {
            Map<String, Object> wrapped = new HashMap<>();
            try {
                // The reply is sent from inside the result callback, so an api that answers later
                // still reaches Dart; one that never calls success leaves Dart waiting.
                method.call(api, MeshRequest.fromMap((Map<String, Object>) message), result -> {
                    wrapped.put("result", result.toMap());
                    reply.reply(wrapped);
                });
            } catch (Error | RuntimeException exception) {
                // Only exceptions raised while call runs become error replies.
                wrapped.put("error", wrapError(exception));
                reply.reply(wrapped);
            }
        });
    }

    public interface MeshDevicesManagerHostApi {
        /**
         * Lower-case setup, unlike the bind APIs' setUp; passing null detaches all five handlers.
         */
        static void setup(BinaryMessenger binaryMessenger, MeshDevicesManagerHostApi api) {
            setupMethod(binaryMessenger, "start", api, MeshDevicesManagerHostApi::start);
            setupMethod(binaryMessenger, "stop", api, MeshDevicesManagerHostApi::stop);
            setupMethod(binaryMessenger, "getMeshNetworkState", api, MeshDevicesManagerHostApi::getMeshNetworkState);
            setupMethod(binaryMessenger, "updateMeshNetworkInfo", api, MeshDevicesManagerHostApi::updateMeshNetworkInfo);
            setupMethod(binaryMessenger, "ota", api, MeshDevicesManagerHostApi::ota);
        }

        void start(MeshRequest request, MeshResult<MeshResponse> result);

        void stop(MeshRequest request, MeshResult<MeshResponse> result);

        void getMeshNetworkState(MeshRequest request, MeshResult<MeshResponse> result);

        void updateMeshNetworkInfo(MeshRequest request, MeshResult<MeshResponse> result);

        void ota(MeshRequest request, MeshResult<MeshResponse> result);
    }

    public static class MeshDevicesManagerFlutterApi {
        private final BinaryMessenger binaryMessenger;

        public MeshDevicesManagerFlutterApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * Builds a fresh channel per send; Dart's reply is passed on raw, or null when there is
         * none.
         */
        private void send(String name, MeshRequest request, Reply<Object> callback) {
            new BasicMessageChannel<Object>(binaryMessenger, "dev.flutter.pigeon.MeshDevicesManagerFlutterApi." + name,
                    new StandardMessageCodec()).send(request.toMap(), callback::reply);
        }

        /**
         * callback must not be null, because callback::reply dereferences it as soon as send is
         * called.
         */
        public void onNetworkStateChange(MeshRequest request, Reply<Object> callback) {
            send("onNetworkStateChange", request, callback);
        }

        public void onOtaStatus(MeshRequest request, Reply<Object> callback) {
            send("onOtaStatus", request, callback);
        }
    }
}

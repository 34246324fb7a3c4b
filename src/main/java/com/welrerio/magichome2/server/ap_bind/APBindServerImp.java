package com.welrerio.magichome2.server.ap_bind;

import android.app.Activity;

import androidx.annotation.Keep;

import app.bind.BindCallbackHolder;
import app.bind.CloudBindService;
import com.welrerio.magichome2.server.ap_bind.bean.BindData;
import com.welrerio.magichome2.server.ap_bind.bean.BindModel;

import ij.a_2;

import java.util.HashMap;
import java.util.Map;

import telink.model.ApiResponse;
import telink.model.ConfirmDialogInfo;

import callback.RequestCallback;

@Keep
public class APBindServerImp implements CloudBindService, a_2 {

    private a_2.b_2 pluginBinding;
    private static final String TAG = "APBindServerImp";

    /**
     * Every request below calls pluginBinding.b(), so a request made before attach throws
     * NullPointerException.
     */
    @Override
    public void onAttachedToEngine(a_2.b_2 binding) {
        this.pluginBinding = binding;
        flutterApi = new BindCallbackHolder(binding.b());
        registerService(CloudBindService.class, this);
    }

    @Override
    public void onDetachedFromEngine(a_2.b_2 binding) {
        // Only flutterApi is cleared and the service unregistered. pluginBinding is left as it
        // was.
        flutterApi = null;
        unRegisterService(CloudBindService.class);
    }

    private BindCallbackHolder flutterApi;

    // Each request is sent to the Dart side over a message channel and its reply is unwrapped here.
    @Override
    public void getBindModel(int productId, RequestCallback<BindModel> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("productId", productId);

        // The channel name must equal the one the Dart side handles. The reply is cast to Map, so
        // a non-map reply throws ClassCastException.
        new rj.b_2<>(pluginBinding.b(), "magichome2_device.APBindServer.getDeviceBindModel", new io.flutter.plugin.common.b_2())
                .d(map, reply -> {
                    ApiResponse response = new ApiResponse((Map) reply);
                    if (response.isSuccess()) {
                        // Throws IllegalArgumentException if the text matches no BindModel
                        // constant, and NullPointerException if data is null.
                        BindModel bindModel = BindModel.valueOf(response.getData().toString());
                        callBack.onSuccess(bindModel);
                    } else {
                        callBack.onFailure(response.getCode(), response.getMsg());
                    }
                });
    }

    @Override
    public void getBindData(int productId, BindModel dataModel, String moduleId, String host, String server, String serverOld, String firmwareVer, String selectedExpand, String ip, RequestCallback<BindData> callBack) {
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("productId", productId);
        requestData.put("moduleId", moduleId);
        requestData.put("mac", host);
        requestData.put("server", server);
        requestData.put("serverOld", serverOld);
        // BindModel travels as its constant name, the same form getBindModel parses back with
        // valueOf. A null dataModel throws NullPointerException here.
        requestData.put("bindModel", dataModel.name());
        requestData.put("deviceTypeConfigData", selectedExpand);
        requestData.put("firmwareVer", firmwareVer);
        requestData.put("ip", ip);

        new rj.b_2<>(pluginBinding.b(), "magichome2_device.APBindServer.getDeviceConfigData",
                new io.flutter.plugin.common.b_2())
                .d(requestData, reply -> {
                    ApiResponse response = new ApiResponse((Map) reply);
                    if (response.isSuccess()) {
                        // data must be a Map, or the cast throws ClassCastException.
                        BindData bindData = new BindData((Map) response.getData());
                        callBack.onSuccess(bindData);
                    } else {
                        callBack.onFailure(response.getCode(), response.getMsg());
                    }
                });
    }

    @Override
    public void checkNeedRemoveLocalMeshDevice(String mac, BindModel dataModel, RequestCallback<ConfirmDialogInfo> callback) {
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("mac", mac);
        requestData.put("bindModel", dataModel.name());


        new rj.b_2<>(pluginBinding.b(), "magichome2_device.APBindServer.checkNeedRemoveLocalMeshDevice",
                new io.flutter.plugin.common.b_2())
                .d(requestData, reply -> {
                    ApiResponse response = new ApiResponse((Map) reply);
                    if (response.isSuccess()) {
                        ConfirmDialogInfo confirmDialogInfo = new ConfirmDialogInfo((Map) response.getData());
                        callback.onSuccess(confirmDialogInfo);
                    } else {
                        callback.onFailure(response.getCode(), response.getMsg());
                    }
                });
    }

    @Override
    public void bindDeviceToCloud(int productId, BindModel bindModel, String moduleId, String mac, String modelName, String ip, BindData bindData, String vendor, int socketPort, RequestCallback<Long> callback) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("productId", productId);
        requestMap.put("moduleId", moduleId);
        requestMap.put("mac", mac);
        requestMap.put("macId", modelName);
        requestMap.put("firmwareVer", vendor);
        requestMap.put("version", socketPort);
        requestMap.put("deviceTypeConfigData", ip);
        requestMap.put("bindModel", bindModel.name());
        // bindData is sent as a nested map, so bindData must not be null.
        requestMap.put("bindData", bindData.toMap());
        new rj.b_2<>(pluginBinding.b(), "magichome2_device.APBindServer.bindToCloud"
                , new io.flutter.plugin.common.b_2())
                .d(requestMap, reply -> {
                    ApiResponse response = new ApiResponse((Map) reply);
                    if (response.isSuccess()) {
                        // Data must be a Long or null. An Integer or any other type throws
                        // ClassCastException.
                        callback.onSuccess((Long) response.getData());
                    } else {
                        callback.onFailure(response.getCode(), response.getMsg());
                    }
                });
    }

    @Override
    public void providePlatformPlugin(Activity activity, io.flutter.embedding.engine.a_2 flutterEngine) {
        // Registers this object with the given engine. The activity is not used.
        flutterEngine.q().b(this);
    }
}

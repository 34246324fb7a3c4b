/*
 * Serves as the native CloudBindService for device binding. It forwards each request to Dart over
 * a named BasicMessageChannel and turns the reply map into a typed callback. providePlatformPlugin
 * adds it to a FlutterEngine. Attaching stores the binding, builds a BindCallbackHolder on the
 * same messenger and registers this object as the CloudBindService, while detaching clears the
 * holder and unregisters it. Every request has the same shape: build an argument map, send it,
 * wrap the reply in ApiResponse, then call onSuccess with the converted data or onFailure with the
 * reply's code and message.
 */
package com.welrerio.magichome2.server.ap_bind;

import android.app.Activity;

import androidx.annotation.Keep;

import app.bind.BindCallbackHolder;
import app.bind.CloudBindService;
import com.welrerio.magichome2.server.ap_bind.bean.BindData;
import com.welrerio.magichome2.server.ap_bind.bean.BindModel;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

import telink.model.ApiResponse;
import telink.model.ConfirmDialogInfo;

import service.RequestCallback;

@Keep
public class APBindServerImp implements CloudBindService, FlutterPlugin {

    private FlutterPluginBinding pluginBinding;
    private static final String TAG = "APBindServerImp";

    /**
     * Every request below calls pluginBinding.getBinaryMessenger(), so a request made before attach throws
     * NullPointerException.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.pluginBinding = binding;
        flutterApi = new BindCallbackHolder(binding.getBinaryMessenger());
        // Registers this object under the CloudBindService type, so callers reach it through that
        // interface; onDetachedFromEngine undoes this.
        registerService(CloudBindService.class, this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        flutterApi = null;
        unRegisterService(CloudBindService.class);
    }

    private BindCallbackHolder flutterApi;

    // Each request is sent to the Dart side over a message channel and its reply is unwrapped here.
    @Override
    public void getBindModel(int productId, RequestCallback<BindModel> callBack) {
        Map<String, Object> map = new HashMap<>();
        // Key names here and in the other request maps form the contract with the Dart handler
        // listening on the channel named below.
        map.put("productId", productId);

        // A new channel object is built for each call, so only the channel name and the codec have
        // to match the Dart side.
        new BasicMessageChannel<>(pluginBinding.getBinaryMessenger(), "magichome2_device.APBindServer.getDeviceBindModel", new StandardMessageCodec())
                .send(map, reply -> {
                    // The reply is cast to a Map and wrapped, and its success flag decides which
                    // callback runs.
                    ApiResponse response = new ApiResponse((Map) reply);
                    if (response.isSuccess()) {
                        // The data's string form must equal a BindModel constant name exactly,
                        // including case.
                        BindModel bindModel = BindModel.valueOf(response.getData().toString());
                        callBack.onSuccess(bindModel);
                    } else {
                        // A failure passes the reply's code and message through unchanged, and the
                        // data is not read.
                        callBack.onFailure(response.getCode(), response.getMsg());
                    }
                });
    }

    @Override
    public void getBindData(int productId, BindModel bindModel, String moduleId, String mac, String server, String serverOld, String firmwareVer, String deviceTypeConfigData, String ip, RequestCallback<BindData> callBack) {
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("productId", productId);
        requestData.put("moduleId", moduleId);
        requestData.put("mac", mac);
        requestData.put("server", server);
        requestData.put("serverOld", serverOld);
        // BindModel travels as its constant name, the same form getBindModel parses back with
        // valueOf. A null bindModel throws NullPointerException here.
        requestData.put("bindModel", bindModel.name());
        requestData.put("deviceTypeConfigData", deviceTypeConfigData);
        requestData.put("firmwareVer", firmwareVer);
        requestData.put("ip", ip);

        new BasicMessageChannel<>(pluginBinding.getBinaryMessenger(), "magichome2_device.APBindServer.getDeviceConfigData",
                new StandardMessageCodec())
                .send(requestData, reply -> {
                    ApiResponse response = new ApiResponse((Map) reply);
                    if (response.isSuccess()) {
                        // On success the data must be a map, and BindData is built straight from
                        // it.
                        BindData bindData = new BindData((Map) response.getData());
                        callBack.onSuccess(bindData);
                    } else {
                        callBack.onFailure(response.getCode(), response.getMsg());
                    }
                });
    }

    @Override
    public void checkNeedRemoveLocalMeshDevice(String mac, BindModel bindModel, RequestCallback<ConfirmDialogInfo> callback) {
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("mac", mac);
        // Only the mac and the bind model name are sent for this check, and a null bindModel
        // throws NullPointerException before sending.
        requestData.put("bindModel", bindModel.name());


        new BasicMessageChannel<>(pluginBinding.getBinaryMessenger(), "magichome2_device.APBindServer.checkNeedRemoveLocalMeshDevice",
                new StandardMessageCodec())
                .send(requestData, reply -> {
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
    public void bindDeviceToCloud(int productId, BindModel bindModel, String moduleId, String mac, String macId, String deviceTypeConfigData, BindData bindData, String firmwareVer, int version, RequestCallback<Long> callback) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("productId", productId);
        requestMap.put("moduleId", moduleId);
        requestMap.put("mac", mac);
        requestMap.put("macId", macId);
        requestMap.put("firmwareVer", firmwareVer);
        requestMap.put("version", version);
        requestMap.put("deviceTypeConfigData", deviceTypeConfigData);
        requestMap.put("bindModel", bindModel.name());
        // bindData goes over as a map through toMap, so a null bindData throws
        // NullPointerException before anything is sent.
        requestMap.put("bindData", bindData.toMap());
        new BasicMessageChannel<>(pluginBinding.getBinaryMessenger(), "magichome2_device.APBindServer.bindToCloud"
                , new StandardMessageCodec())
                .send(requestMap, reply -> {
                    ApiResponse response = new ApiResponse((Map) reply);
                    if (response.isSuccess()) {
                        // Data is a number or null; the codec decodes an id that fits in 32 bits
                        // as an Integer, so it is widened to a Long.
                        callback.onSuccess(response.getData() == null ? null : ((Number) response.getData()).longValue());
                    } else {
                        callback.onFailure(response.getCode(), response.getMsg());
                    }
                });
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // Adding this object to the engine's plugin list makes Flutter call onAttachedToEngine,
        // which sets the pluginBinding the requests above depend on.
        flutterEngine.getPlugins().add(this);
    }
}

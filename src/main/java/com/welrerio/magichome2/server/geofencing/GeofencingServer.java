package com.welrerio.magichome2.server.geofencing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.welrerio.magichome2.server.geofencing.bean.Geofence;
import com.welrerio.magichome2.server.geofencing.bean.GeofencingInfo;
import com.welrerio.wifi.Common.App;

import geofence.GeofenceClient;
import geofence.GeofenceStore;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.List;

import app.network2.JsonHelper;

import platform.CommandHandler;

import yk.h_2;

/**
 * Flutter plugin that serves the updateGeofencing channel. It registers itself as a service on
 * attach and unregisters on detach.
 */
@Keep
public class GeofencingServer implements GeofencingMessages.GeofencingHostApi, ij.a_2, CommandHandler {

    private static final String TAG = "GeofencingServer";

    /**
     * Codes returned in GeofencingResult. 0 means success.
     */
    private static final long GEOFENCE_INFO_UPDATE_FAILED_CODE = -2L; //围栏信息更新失败
    private static final long NO_FENCE_CLIENT_AVAILABLE_CODE = -1L; //围栏客户端不可用

    private Context appContext;


    @Override
    public void onAttachedToEngine(ij.a_2.b_2 flutterPluginBinding) {
        this.appContext = flutterPluginBinding.a();

        registerService(GeofencingServer.class, this);

        GeofencingMessages.GeofencingHostApi.setUp(flutterPluginBinding.b(), this);
    }

    @Override
    public void onDetachedFromEngine(ij.a_2.b_2 flutterPluginBinding) {
        unRegisterService(GeofencingServer.class);
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.q().b(this);
    }

    @Override
    public void updateGeofencing(GeofencingMessages.UpdateRequest request, GeofencingMessages.SuccessCallback<GeofencingMessages.GeofencingResult> callback) {

        // A missing "geofencingInfos" key throws here. handleUpdateGeofencing catches it and sends
        // it back as an "error" reply.
        Object geofencingInfosJson = request.getParams().get("geofencingInfos");

        List<GeofencingInfo> geofencingInfos = JsonHelper.getInstance().parseList(geofencingInfosJson.toString(), GeofencingInfo.class);

        List<Geofence> geofences = h_2
                .l(geofencingInfos)
                .o(GeofencingInfo::toGeofence)
                .F()
                .c();

        GeofenceClient
                .get(App.getInstance())
                .addGeofences(geofences)
                .h(success -> {
                    // The phone id and infos are saved only after the client reports success. A
                    // failed update keeps the previously saved set, which the boot receiver
                    // restores.
                    if (success) {
                        Object phoneId = request.getParams().get("phoneId");
                        // phoneId is optional. When it is absent, the previously saved id stays
                        // and is used for location uploads.
                        if (phoneId != null)
                            GeofenceStore.savePhoneId(this.appContext, phoneId.toString());
                        GeofenceStore.saveGeofencingInfos(this.appContext, geofencingInfos);
                    }

                    GeofencingMessages.GeofencingResult result = new GeofencingMessages.GeofencingResult();
                    result.setCode(success ? 0L : GEOFENCE_INFO_UPDATE_FAILED_CODE);
                    callback.success(result);

                }, throwable -> {
                    GeofencingMessages.GeofencingResult result = new GeofencingMessages.GeofencingResult();
                    result.setCode(GEOFENCE_INFO_UPDATE_FAILED_CODE);
                    result.setMsg(throwable.getMessage());
                    callback.success(result);
                });
    }
}

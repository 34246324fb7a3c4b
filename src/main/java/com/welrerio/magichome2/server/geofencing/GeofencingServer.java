/*
 * Flutter plugin that applies geofence updates sent from Dart. Attaching to an engine stores the
 * application context, registers this object as a command service and binds the message channel;
 * detaching unregisters the service. updateGeofencing parses the requested geofencing infos and
 * registers them with GeofenceClient. On success it saves the phone id and the infos to
 * GeofenceStore, then reports a result code through the callback.
 */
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

import app.network.JsonHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.reactivex.Observable;

import service.CommandHandler;

@Keep
public class GeofencingServer implements GeofencingMessages.GeofencingHostApi, FlutterPlugin, CommandHandler {

    private static final String TAG = "GeofencingServer";

    /**
     * Sent when registration reports false or fails with an error.
     */
    private static final long GEOFENCE_INFO_UPDATE_FAILED_CODE = -2L; //围栏信息更新失败
    private static final long NO_FENCE_CLIENT_AVAILABLE_CODE = -1L; //围栏客户端不可用

    private Context appContext;


    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        this.appContext = flutterPluginBinding.getApplicationContext();

        registerService(GeofencingServer.class, this);

        GeofencingMessages.GeofencingHostApi.setUp(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        unRegisterService(GeofencingServer.class);
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(this);
    }

    @Override
    public void updateGeofencing(GeofencingMessages.UpdateRequest request, GeofencingMessages.SuccessCallback<GeofencingMessages.GeofencingResult> callback) {

        // A missing "params" or "geofencingInfos" throws a NullPointerException here.
        // handleUpdateGeofencing turns it into an "error" reply.
        Object geofencingInfosJson = request.getParams().get("geofencingInfos");

        // The value is expected to be a JSON array. toString is applied to whatever the Dart side
        // sent.
        List<GeofencingInfo> geofencingInfos = JsonHelper.getInstance().parseList(geofencingInfosJson.toString(), GeofencingInfo.class);

        // Conversion is synchronous. blockingGet returns at once because the source is an
        // in-memory list.
        List<Geofence> geofences = Observable
                .fromIterable(geofencingInfos)
                .map(GeofencingInfo::toGeofence)
                .toList()
                .blockingGet();

        GeofenceClient
                .get(App.getInstance())
                .addGeofences(geofences)
                .subscribe(success -> {
                    if (success) {
                        // Data is saved only after registration succeeds, so a failed update keeps
                        // the previously saved infos. The phone id is optional and is skipped when
                        // absent.
                        Object phoneId = request.getParams().get("phoneId");
                        if (phoneId != null)
                            GeofenceStore.savePhoneId(this.appContext, phoneId.toString());
                        GeofenceStore.saveGeofencingInfos(this.appContext, geofencingInfos);
                    }

                    GeofencingMessages.GeofencingResult result = new GeofencingMessages.GeofencingResult();
                    // 0 means success. msg stays null on this path.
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

/*
 * Bridges home data between Android code and a Flutter engine over message channels. On attach it
 * builds the outgoing Flutter API, installs itself as the handler for incoming change messages,
 * and registers itself under HomeDataService. Callers must wait for attachment, because flutterApi
 * is only set there.
 */
package com.welrerio.magichome2.server.homedata;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;


import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;

@Keep
public class HomeDataServerImp implements HomeDataService, HomeDataServerMessages.HomeDataServerHostApi, FlutterPlugin {

    private static final String TAG = "HomeDataServerImp";

    HomeDataServerMessages.HomeDataServerFlutterApi flutterApi;


    /**
     * A copy-on-write list, so adding while another thread iterates does not throw.
     */
    List<HomeDataChangListener> homeDataChangListeners = new CopyOnWriteArrayList<>();

    public void addHomeDataChangListener(HomeDataChangListener listener) {
        homeDataChangListeners.add(listener);
        // Each add also sends a request to Dart on the addHomeDataChangListener channel, and the
        // reply is ignored.
        flutterApi.addHomeDataChangListener(r -> {

        });
    }

    public Object getCurrentHomeBean() {

        // Blocks the calling thread until Dart answers the getHomeBean request, then returns the
        // decoded HomeBean.
        return Single.create(emitter -> flutterApi.getHomeBean(emitter::onSuccess)).blockingGet();
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The null check keeps the API built from the first messenger across later attachments.
        if (flutterApi == null) flutterApi = new HomeDataServerMessages.HomeDataServerFlutterApi(binding.getBinaryMessenger());
        HomeDataServerMessages.HomeDataServerHostApi.setUp(binding.getBinaryMessenger(),this);
        registerService(HomeDataService.class,this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        unRegisterService(HomeDataService.class);
    }

    @Override
    public void onHomeDataChang(HomeDataServerMessages.HomeBean bean) {
        // Incoming change messages are only logged here.
        Log.i(TAG, "onHomeDataChang: "+bean.getJson());
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(this);
    }
}

package com.welrerio.magichome2.server.homedata;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ij.a_2;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import yk.n_2;

@Keep
public class HomeDataServerImp implements HomeDataService, HomeDataServerMessages.HomeDataServerHostApi, a_2 {

    private static final String TAG = "HomeDataServerImp";

    HomeDataServerMessages.HomeDataServerFlutterApi flutterApi;


    List<HomeDataChangListener> homeDataChangListeners = new CopyOnWriteArrayList<>();

    public void addHomeDataChangListener(HomeDataChangListener listener) {
        homeDataChangListeners.add(listener);
        flutterApi.addHomeDataChangListener(r -> {

        });
    }

    public Object getCurrentHomeBean() {

        return n_2.d(emitter -> flutterApi.getHomeBean(emitter::onSuccess)).c();
    }

    @Override
    public void onAttachedToEngine(@NonNull a_2.b_2 binding) {
        if (flutterApi == null) flutterApi = new HomeDataServerMessages.HomeDataServerFlutterApi(binding.b());
        HomeDataServerMessages.HomeDataServerHostApi.setUp(binding.b(),this);
        registerService(HomeDataService.class,this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull a_2.b_2 binding) {
        unRegisterService(HomeDataService.class);
    }

    @Override
    public void onHomeDataChang(HomeDataServerMessages.HomeBean bean) {
        Log.i(TAG, "onHomeDataChang: "+bean.getJson());
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.q().b(this);
    }
}

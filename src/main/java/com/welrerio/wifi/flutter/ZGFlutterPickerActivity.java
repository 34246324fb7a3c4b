/*
 * Hosts a Flutter picker screen whose generated plugins and own LedWifiPlugin are registered on
 * the engine. Its chosen value goes back to the caller as a RESULT_OK result in the "content"
 * extra, and then the activity closes.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class ZGFlutterPickerActivity extends FlutterActivity implements LedWifiPlugin.OnLedWifiPluginListener {
    private LedWifiPlugin plugin;

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        // The generated plugins are registered before the superclass configures the engine.
        GeneratedPluginRegistrant.registerWith(engine);
        super.configureFlutterEngine(engine);
    }

    @Override
    public String getInitialRoute() {
        String route = super.getInitialRoute();
        Log.d("TAG", route);
        return route;
    }

    @Override
    public void onClickedTimer() {

    }

    @Override
    public void onPopToNativeWithResult(String content) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        // The caller reads the picked value from the "content" extra.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // A new plugin replaces the field on every call, with this activity as its listener before
        // it is added to the engine.
        plugin = new LedWifiPlugin();
        plugin.setListener(this);
        flutterEngine.getPlugins().add(plugin);
        return super.providePlatformPlugin(activity, flutterEngine);
    }
}

/*
 * Hosts Flutter screens in an activity that uses the saved app locale and registers its plugins
 * while Flutter asks for the platform plugin. When Flutter pops back to native, it returns the
 * given string to the caller as a RESULT_OK result under the "content" extra and closes. The
 * PluginManager is kept for the activity's lifetime, and the plugin's listener is always this
 * activity.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

import app.util.LanguageHelper;

public class ZGFlutterActivity extends FlutterActivity implements LedWifiPlugin.OnLedWifiPluginListener {
    public static final int RESULT_CODE = 98;
    private PluginManager pluginManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here makes resources resolve with the saved language before
        // any view or Flutter content is created.
        super.attachBaseContext(LanguageHelper.wrapWithSavedLocale(newBase));
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClickedTimer() {

    }

    @Override
    public void onPopToNativeWithResult(String content) {
        // The caller reads the Flutter string from the "content" extra of this RESULT_OK intent;
        // finish() follows setResult so the result is delivered.
        Intent intent = new Intent();
        intent.putExtra("content", content);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // The manager is reused if this runs again, but initPlugin still builds and adds a fresh
        // plugin each time.
        if (pluginManager == null) {
            pluginManager = new PluginManager();
        }
        pluginManager.initPlugin(activity, flutterEngine);
        // The listener can only be set after initPlugin, since that call creates the plugin
        // returned here.
        pluginManager.getLedWifiPlugin().setListener(this);
        return super.providePlatformPlugin(activity, flutterEngine);
    }
}

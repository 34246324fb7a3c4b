/*
 * Builds and registers the Flutter plugins for an engine and keeps the LedWifiPlugin instance so
 * the hosting activity can attach a listener to it afterwards.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;

import com.welrerio.magichome2.server.common.FlutterNativeCommonServer;
import com.welrerio.wifi.FlutterCommonPlugin;
import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;

import io.flutter.embedding.engine.FlutterEngine;

public class PluginManager {

    private LedWifiPlugin plugin;


    public LedWifiPlugin getLedWifiPlugin() {
        return plugin;
    }

    void initPlugin(Activity activity, FlutterEngine flutterEngine) {
        try {
            // FlutterCommonPlugin must be a LedWifiPlugin subtype for this assignment; if
            // reflective creation throws, a plain LedWifiPlugin is used instead, so the field is
            // always set before the plugins are added.
            plugin = FlutterCommonPlugin.class.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            plugin = new LedWifiPlugin();
        }
        flutterEngine.getPlugins().add(plugin);
        flutterEngine.getPlugins().add(new FlutterNativeCommonServer());
    }



}

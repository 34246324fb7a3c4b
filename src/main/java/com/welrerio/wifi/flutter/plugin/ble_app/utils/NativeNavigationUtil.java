/*
 * Turns parameter maps from Flutter into Intents for native pages. DeviceFactory creates a device
 * for the given type, and that device supplies the activity class to open. Numeric values are read
 * through their string form, so both integer and double values are accepted.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;

import settings.SettingPageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class NativeNavigationUtil {


    public static Intent createControlPage(Context context, Map<String, Object> param) {
        // Parsing the string as a double accepts both 5 and 5.0 and gives 5; a missing DEVICE_TYPE
        // throws NullPointerException here.
        int deviceType = (int) Double.parseDouble(param.get("DEVICE_TYPE").toString());
        Intent intent = new Intent();
        intent.putExtra("DEVICE_TITLE", (String) param.get("DEVICE_TITLE"));
        intent.putExtra("DEVICE_TYPE", deviceType);
        // WIRING_TYPE is optional and is only added when present, parsed the same way as the
        // device type.
        if (param.get("WIRING_TYPE") != null) {
            intent.putExtra("WIRING_TYPE", (int) Double.parseDouble(param.get("WIRING_TYPE").toString()));
        }
        // GROUP_DEVICE_MAC is required and must be a Collection; it is copied into a new ArrayList
        // for the extra, and a null value makes the ArrayList constructor throw.
        intent.putExtra("GROUP_DEVICE_MAC", new ArrayList<String>((Collection<String>) param.get("GROUP_DEVICE_MAC")));
        BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(deviceType,null);
        // The target activity is whatever control class the factory's device reports for this
        // type.
        intent.setClass(context, baseDeviceInfo.getControlClass());
        return intent;
    }

    public static Intent createBleAppHelpPageIntent(Context context, Map<String, Object> param) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(""));
    }

    public static Intent createSymphonySettingPage(Context context, Map<String, Object> param) {
        int type = (int) Double.parseDouble(param.get("DEVICE_TYPE").toString());
        // The "mac" entry is required, since toString() on a missing value throws
        // NullPointerException.
        String deviceMac = param.get("mac").toString();
        BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(type, null);
        // Returns null when the type's device offers no settings page, so callers must check for
        // null before starting the intent.
        if (!(baseDeviceInfo instanceof SettingPageProvider)) {
            return null;
        }
        Intent intent = new Intent(context, ((SettingPageProvider) baseDeviceInfo).getSettingPageClass());
        intent.putExtra("mac", deviceMac);
        return intent;
    }

}

/*
 * Relays a pinned-shortcut tap to the Flutter activity and then closes. It reads the page-info
 * JSON and the optional params JSON from the intent extras, opens the target page, and finishes
 * whether or not that worked.
 */
package com.welrerio.magichome2.server.shortcut;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.network.JsonHelper;

import com.alibaba.fastjson.JSON;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import java.util.HashMap;
import java.util.Map;

@Keep
public class ShortcutLaunchActivity extends AppCompatActivity {

    /**
     * Extra keys shared with FlutterShortcutServer, which writes these extras.
     */
    public static String launchPageInfoKey = "launchPage";
    public static String launchPageParamsKey = "launchPageParams";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String launchPageInfoBean = getIntent().getStringExtra(launchPageInfoKey);
            // Any exception while decoding or starting the page is printed and swallowed, so a bad
            // shortcut just closes the activity.
            ShortcutLaunchInfo launchPageInfo = JsonHelper.getInstance().parse(launchPageInfoBean, ShortcutLaunchInfo.class);
            Map<String, Object> launchPageParamsMap = new HashMap<>();
            String launchPageParamsBeanMap = getIntent().getStringExtra(launchPageParamsKey);
            if (launchPageParamsBeanMap != null)
                launchPageParamsMap.putAll(JSON.parseObject(launchPageParamsBeanMap, Map.class));
            MagicHome2FlutterActivity.startPage(this, launchPageInfo.moduleId, launchPageInfo.page, launchPageParamsMap);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        finish();
    }

    @Keep
    static class ShortcutLaunchInfo {
        int moduleId;
        String page;
    }
}

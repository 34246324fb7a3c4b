/*
 * Builds Android intents that open Flutter pages, each on a new Flutter engine at an initial route
 * made of a numeric module prefix, a page path and, when there is data to pass, a "?params="
 * suffix holding JSON. The feedback, market and refund builders pack their string arguments into a
 * JSON map before appending it, while the picker builders serialize a PickerParams object instead.
 * startFlutterPickerActivity also picks a request code from the route and launches the page for a
 * result. Separately, getFlutterEventBus lazily creates one shared EventBus instance.
 */
package com.welrerio.wifi.flutter.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welrerio.wifi.flutter.ZGFlutterActivity;
import com.welrerio.wifi.flutter.ZGFlutterPickerActivity;
import com.welrerio.wifi.flutter.bean.PickerParams;

import io.flutter.embedding.android.FlutterActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import app.network.JsonHelper;

public class FlutterUtil {
    private static FlutterUtil _instance;

    /**
     * Created lazily by getFlutterEventBus; volatile so a thread that reads it outside the lock
     * sees a fully constructed instance.
     */
    private static volatile EventBus flutterEventBus;

    /**
     * Module numbers become the leading route segment by string concatenation, so
     * ROUTE_WIFI_CONTROL_PAGE is "1/wifiControl" and ROUTE_SINGLE_PICK is "2/cycleSingleStep".
     */
    private static int MODULE_ID_WIFI_CONTROL = 1;
    private static int MODULE_ID_CONTROL_PAGES = 2;
    private static int MODULE_ID_BUSINESS = 5;
    private static int MODULE_ID_FEEDBACK = 4;

    public static final String REFRESH_DEVICES_KEY = "REFRESH_DEVICES";

    public static final String ROUTE_NEW_API_TEST = "newApiTest";

    public static final String ROUTE_WIFI_CONTROL_PAGE = MODULE_ID_WIFI_CONTROL + "/wifiControl";

    public static final String ROUTE_SINGLE_PICK = MODULE_ID_CONTROL_PAGES + "/cycleSingleStep";

    public static final String ROUTE_MULTI_PICK = MODULE_ID_CONTROL_PAGES + "/cycleMultiStep";

    public static final String ROUTE_PRESET_PICK = MODULE_ID_CONTROL_PAGES + "/cyclePresetStep";
    public static final String ROUTE_CUSTOM_PICK = MODULE_ID_CONTROL_PAGES + "/cycleCustomStep";

    public static final String ROUTE_PLANT_LIGHT_PICK = MODULE_ID_CONTROL_PAGES + "/plantLightPick";

    public static final String ROUTE_CLOUD_IMPORT_MUSIC_PICK = MODULE_ID_CONTROL_PAGES + "/CloudImportMusicPage";


    //<editor-fold desc="---- 营销Flutter页面 ----">

    /*
     * 我的优惠券页面
     * */
    public static final String ROUTE_MARKET_COUPON = MODULE_ID_BUSINESS + "/marketCoupon";

    public static final String ROUTE_MARKET_FREE = MODULE_ID_BUSINESS + "/marketFree";

    /*
     * 设备功能介绍
     * */
    public static final String ROUTE_MARKET_INTRO = MODULE_ID_BUSINESS + "/marketIntroduction";

    public static final String ROUTE_MARKET_HELP = MODULE_ID_BUSINESS + "/marketHelp";

    /*
     * 快速退款
     * */
    public static final String ROUTE_ORDER_QUERY = MODULE_ID_BUSINESS + "/orderQuery";

    //</editor-fold>

    /*
     * 遥控器
     * */
    public static final String ROUTE_REMOTE_CONTROL = MODULE_ID_CONTROL_PAGES + "/remoteControlPage";

    /*
     * 历史反馈列表
     * */
    public static final String ROUTE_FEEDBACK_HISTORY = MODULE_ID_FEEDBACK + "/feedbackHistory";



     /*
     *
     * FlutterActivity 配置
     * */

    private static Intent createFlutterIntent(Context context, String route) {
        // Asks for a new Flutter engine started at the given route and hosted in
        // ZGFlutterActivity; the route string, query part included, is passed through as given.
        return new FlutterActivity.NewEngineIntentBuilder(ZGFlutterActivity.class).initialRoute(route).build(context);
    }

    public static Intent createFlutterPickerIntent(Context context, String route, PickerParams pickerParams) {
        if (pickerParams != null) {
            // Parameters travel inside the route as JSON after "?params=", e.g.
            // "2/cycleSingleStep?params={...}", appended exactly as the JSON helper produces it;
            // with null pickerParams the bare route is used.
            route = route + "?params=" + JsonHelper.getInstance().toJson(pickerParams);
        }
        // Hosts the page in ZGFlutterPickerActivity and only returns the intent, leaving the
        // launch to the caller.
        return new FlutterActivity.NewEngineIntentBuilder(ZGFlutterPickerActivity.class)
                .initialRoute(route)
                .build(context);
    }

    /**
     * Passed by startFlutterPickerActivity to startActivityForResult so the caller's
     * onActivityResult can tell which picker returned.
     */
    public static final int REQUEST_CODE_SINGLE = 1001;
    public static final int REQUEST_CODE_MULTI = 1002;
    public static final int REQUEST_CODE_PRESET = 1003;
    public static final int REQUEST_CODE_CUSTOM = 1004;
    public static final int REQUEST_CODE_PLANT_LIGHT = 1005;

    public static void startFlutterPickerActivity(Activity context, String route, PickerParams pickerParams) {
        // Any route not matched below, ROUTE_CUSTOM_PICK included, keeps REQUEST_CODE_CUSTOM;
        // ROUTE_MULTI_PICK, for example, gives 1002. Matching uses the bare route, so it has to
        // run before the params suffix is added, and route must not be null.
        int requestCode = REQUEST_CODE_CUSTOM;
        if (route.equals(ROUTE_SINGLE_PICK)) {
            requestCode = REQUEST_CODE_SINGLE;
        } else if (route.equals(ROUTE_MULTI_PICK)) {
            requestCode = REQUEST_CODE_MULTI;
        } else if (route.equals(ROUTE_PRESET_PICK)) {
            requestCode = REQUEST_CODE_PRESET;
        } else if (route.equals(ROUTE_PLANT_LIGHT_PICK)) {
            requestCode = REQUEST_CODE_PLANT_LIGHT;
        }
        if (pickerParams != null) {
            route = route + "?params=" + JsonHelper.getInstance().toJson(pickerParams);
        }
        // The page runs in ZGFlutterActivity, and its result comes back to context's
        // onActivityResult under the chosen request code.
        Intent intent = createFlutterIntent(context, route);
        context.startActivityForResult(intent, requestCode);
    }

    public static Intent createFeedbackIntent(Context context, String appKey, String appSecure) {

        Map<String, String> params = new HashMap<>();
        params.put("appKey", appKey);
        params.put("appSecure", appSecure);

        String json = JsonHelper.getInstance().toJson(params);

        // Both values go into one JSON object under "appKey" and "appSecure", which becomes the
        // route's params query.
        return createFlutterIntent(context, ROUTE_FEEDBACK_HISTORY + "?params=" + json);
    }

    public static EventBus getFlutterEventBus() {
        if (flutterEventBus == null) {
            synchronized (FlutterUtil.class) {
                if (flutterEventBus == null) {
                    // This is a bus separate from EventBus.getDefault(): only subscribers
                    // registered on this instance receive what is posted to it.
                    flutterEventBus = new EventBus();
                }
            }
        }
        return flutterEventBus;
    }


    /*
     * 创建营销Intent
     * */
    public static Intent createMarketIntent(Context context, String route, String AccountName, String appKey, String appSecure) {

        Map<String, String> params = new HashMap<>();
        params.put("AccountName", AccountName);
        params.put("appKey", appKey);
        params.put("appSecure", appSecure);

        String json = JsonHelper.getInstance().toJson(params);

        // The caller supplies the market route; the three values are serialized into one JSON
        // object and appended after "?params=".
        return createFlutterIntent(context, route + "?params=" + json);
    }

    public static Intent createRapidRefundIntent(Context context, String appKey, String appSecure) {

        Map<String, String> params = new HashMap<>();
        params.put("appKey", appKey);
        params.put("appSecure", appSecure);

        String json = JsonHelper.getInstance().toJson(params);

        // Same payload shape as createFeedbackIntent, but it opens the order query page instead.
        return createFlutterIntent(context, ROUTE_ORDER_QUERY + "?params=" + json);
    }
}

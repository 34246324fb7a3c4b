/*
 * Hosts the main Flutter UI. It builds launch intents whose initial route carries a module id, a
 * page and JSON params, and it pushes routes into the live engine when new intents arrive. A
 * static navigationChannel is set when the platform plugin is provided and cleared on engine
 * cleanup. It marks whether an engine is live, and createIntent and onNewIntent both depend on it.
 * During creation the activity refreshes all four home-screen widget types and, for push
 * notification intents, changes the launch intent before Flutter starts. configureFlutterEngine
 * attaches the audio hooks and caches the engine. The "magichome/init" channel runs application
 * initialization on request.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import manager.WidgetUpdater;

import com.alibaba.fastjson.JSON;
import com.welrerio.MagicHome2Application;
import com.welrerio.magichome2.server.could_push.PushNotifyHandler;
import com.welrerio.widget.WidgetProvider;
import com.welrerio.widget.WidgetProvider2;
import com.welrerio.widget.WidgetProvider3;
import com.welrerio.widget.WidgetProvider4;
import com.welrerio.wifi.flutter.ZGFlutterActivity;
import com.welrerio.wifi.hook.WelrerioAudioPlayerPluginHook;
import com.welrerio.wifi.hook.WelrerioMicrophonePluginHook;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.network.JsonHelper;

import service.ServiceLocator;

public class MagicHome2FlutterActivity extends ZGFlutterActivity {
    private WelrerioMicrophonePluginHook microphoneHook;
    private WelrerioAudioPlayerPluginHook audioPlayerHook;
    /**
     * Static, so it is shared by every instance. It is null whenever no engine has provided its
     * platform plugin, or after that engine was cleaned up.
     */
    private static NavigationChannel navigationChannel;
    /**
     * For example, channelID 5, initialRoute "home" and null params with no live engine give
     * "108/splash_page?params=" followed by the JSON of a map with moduleId 5 and page "home".
     * Non-null params are first turned into a JSON string and stored under "params", so they end
     * up as JSON nested inside a string.
     */
    public static Intent createIntent(Context context, int channelID, String initialRoute, Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>();
        data.put("moduleId", channelID);
        data.put("page", initialRoute);
        if (params != null) {
            data.put("params", JSON.toJSONString(params));
        }

        // Without a running engine the route starts at the splash page, otherwise at the native router
        int pageId;
        String pageName;
        if (navigationChannel == null) {
            pageId = 108;
            pageName = "splash_page";
        } else {
            pageId = 107;
            pageName = "native_router";
        }
        // Each call uses the new-engine builder, so every launch gets its own engine.
        return new FlutterActivity.NewEngineIntentBuilder(MagicHome2FlutterActivity.class)
                .initialRoute(pageId + "/" + pageName + "?params=" + JsonHelper.getInstance().toJson(data))
                .build(context);
    }

    /**
     * True only between providePlatformPlugin and cleanUpFlutterEngine.
     */
    public static boolean isFlutterEngineReady(){
        return navigationChannel != null;
    }

    public static void startPage(Context context, int channelID, String initialPath, Map<String, Object> params) {
        Intent intent = MagicHome2FlutterActivity.createIntent(context, channelID, initialPath, params);
        context.startActivity(intent);
    }
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        if (microphoneHook == null) microphoneHook = new WelrerioMicrophonePluginHook(getApplicationContext());
        if (audioPlayerHook == null) audioPlayerHook = new WelrerioAudioPlayerPluginHook(getApplicationContext());

        getLifecycle().addObserver(microphoneHook);
        microphoneHook.hook(flutterEngine);

        getLifecycle().addObserver(audioPlayerHook);
        audioPlayerHook.hook(flutterEngine);

        FlutterEngineCache.getInstance().put("magichome2_main", flutterEngine);
    }

    @Override
    public String getInitialRoute() {
        // A "route" extra overrides the builder's route. It is read with toString, so a non-string
        // value also works. Push handling in onCreate can add this extra.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("route")) {
                return getIntent().getExtras().get("route").toString();
            }
        }
        return super.getInitialRoute();
    }

    @Override
    public String getDartEntrypointFunctionName() {
        String functionName = super.getDartEntrypointFunctionName();
        Log.i("TAG", "getDartEntrypointFunctionName: "+functionName);
        return functionName;
    }

    @Override
    public List<String> getDartEntrypointArgs() {
        // The same three strings are passed to the Dart entrypoint on every launch.
        return Arrays.asList("<APP_ID>", "<APP_SECRET>", "exampleBrand");
    }

    @Override
    public io.flutter.plugin.platform.PlatformPlugin providePlatformPlugin(@Nullable Activity activity, @NonNull FlutterEngine flutterEngine) {
        navigationChannel = flutterEngine.getNavigationChannel();
        flutterEngine.getPlugins().add(MagicHome2SendCommand.getInstance());
        ServiceLocator.register(activity, flutterEngine);
        return super.providePlatformPlugin(activity, flutterEngine);
    }

    @Override
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Clearing the channel makes the next createIntent start at the splash page again, and
        // makes onNewIntent ignore routes.
        navigationChannel = null;
        super.cleanUpFlutterEngine(flutterEngine);
    }


    private AppWidgetManager appWidgetManager;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Widget refresh failures are swallowed so they cannot stop the activity from being
        // created.
        try {
            appWidgetManager = AppWidgetManager.getInstance(this);
            refreshWidgets(WidgetProvider.class);
            refreshWidgets(WidgetProvider2.class);
            refreshWidgets(WidgetProvider3.class);
            refreshWidgets(WidgetProvider4.class);
        }catch (Exception e){}

        // For a push intent with a "body" extra, the body is parsed as a JSON map. gotoFlutterPage
        // merges the payload intent's extras, such as "route", into the launch intent, and
        // launchUrlThenCloseApp starts the payload and finishes. This runs before super.onCreate
        // so the merged extras are in place when Flutter setup begins.
        if (PushNotifyHandler.isFcmMessage(getIntent()) && getIntent().getExtras().get("body") != null) {
            try {
                PushNotifyHandler.HandleResult ret = PushNotifyHandler.createResult(this,"", "", (Map) JSON.parse(getIntent().getExtras().get("body").toString()));
                if (ret.getAction() == PushNotifyHandler.Action.gotoFlutterPage) {
                    Bundle bundle = ((Intent)ret.getPayload()).getExtras();
                    if(bundle != null) getIntent().putExtras(bundle);
                } else if (ret.getAction() == PushNotifyHandler.Action.launchUrlThenCloseApp) {
                    startActivity((Intent)ret.getPayload());
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onCreate(savedInstanceState);
        // super.onCreate has created this activity's engine by now, so its Dart executor can take
        // the init channel.
        InitChannelHandler.setupInitChannel(getFlutterEngine().getDartExecutor());
    }

    /**
     * Updates every placed widget of the given provider class. When none is placed, nothing
     * happens.
     */
    private void refreshWidgets(Class<?> cls) {
        // 获取AppWidget的组件名
        ComponentName thisWidget = new ComponentName(this, cls);

        // 获取当前AppWidget的ID
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(thisWidget)) {
            // 刷新该AppWidget
            WidgetUpdater.updateWidget(appWidgetManager, appWidgetId, this, cls);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLifecycle().removeObserver(microphoneHook);

        // Removes the entry cached in configureFlutterEngine.
        FlutterEngineCache.getInstance().remove("magichome2_main");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent routeIntent = intent;
        if (PushNotifyHandler.isFcmMessage(routeIntent) && routeIntent.getExtras().get("body") != null) {
            try {
                PushNotifyHandler.HandleResult ret = PushNotifyHandler.createResult(this,
                        "", "", (Map) JSON.parse(routeIntent.getExtras().get("body").toString()));
                if (ret.getAction() == PushNotifyHandler.Action.gotoFlutterPage) {
                    routeIntent = (Intent) ret.getPayload();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String route = routeIntent.getStringExtra("route");
        if (route != null && navigationChannel != null) {
            navigationChannel.pushRoute(route);
        }
    }

    /**
     * Only the "initApp" method is answered. It runs the application's initialize and replies with
     * null.
     */
    static class InitChannelHandler {
        private static void handleInitMessage(MethodCall methodCall, MethodChannel.Result result) {
            String method = methodCall.method;
            if ("initApp".equals(method)) {
                Log.i("InitChannel", "InitChannel: initApp");
                MagicHome2Application.initialize();
                result.success(null);
            }
        }

        public static void setupInitChannel(@NonNull DartExecutor dartExecutor) {
            MethodChannel initChannel = new MethodChannel(dartExecutor, "magichome/init");
            initChannel.setMethodCallHandler((methodCall, result) -> {
                handleInitMessage(methodCall, result);
            });
        }
    }
}

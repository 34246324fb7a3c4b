/*
 * Connects Flutter to the push services: Flutter calls initPush, enablePush and
 * getBindDevicePushParams through PushPigeonApi, and incoming cloud messages flow back through
 * pushFlutterApi. Messages come from ZGMessageReceiver's static eventBus, to which this object
 * subscribes while attached to an activity, and onReceiveCloudMessage turns each one into a map
 * for Flutter. initPush and getBindDevicePushParams read the application from
 * activityPluginBinding, which is null between onDetachedFromActivityForConfigChanges and
 * reattachment. The Ali push registration always happens in initPush, and FCM is added only for
 * "fcm" entries in registerChannels.
 */
package com.welrerio.magichome2.server.could_push;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import fcm.FirebasePushHelper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import app.network.JsonHelper;

import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.CommandHandler;

/**
 * @apiNote 阿里云推送服务处理器
 */
@Keep
public class PushServer implements PushPigeonApi.PushHostApi, FlutterPlugin, CommandHandler, ActivityAware {
    private static final String TAG = "PushServer";
    /**
     * Created in onAttachedToEngine; onReceiveCloudMessage uses it to push messages to Flutter.
     */
    private PushPigeonApi.PushFlutterApi pushFlutterApi;
    ActivityPluginBinding activityPluginBinding;

    /**
     * 初始化推送配置
     */
    @Override
    public void initPush(PushPigeonApi.PushParams params, PushPigeonApi.ResultCallback<PushPigeonApi.PushResult> callback) {
        PushPigeonApi.PushResult initPushResult = new PushPigeonApi.PushResult();
        try {
            // Expects params["pushInitJson"] to be JSON text holding a "registerChannels" array.
            JSONObject pushInitJson = new JSONObject(params.getParams().get("pushInitJson").toString());
            Application application = activityPluginBinding.getActivity().getApplication();
            AliCloudPushUtil.getInstance().registerPush(application);
            JSONArray pushChannelsJson = pushInitJson.getJSONArray("registerChannels");
            initPushResult.setCode(0L);
            // Any channel that is not "fcm" sets code to -1, and a later fcm entry does not
            // restore it; for channels [fcm, "x"] the result is code -1 with msg "success".
            for (int i = 0; i < pushChannelsJson.length(); i++) {
                JSONObject channel = pushChannelsJson.getJSONObject(i);
                if ("fcm".equals(channel.getString("channel"))) {
                    // sendId and applicationId are required, and getString throws JSONException if
                    // either is missing, which ends the loop and reports -1 with the exception
                    // text.
                    String senderId = channel.getString("sendId");
                    String appId = channel.getString("applicationId");
                    // optString gives "" for a missing key, so absent apiKey or projectId reach
                    // both registrations as null.
                    String apiKey = channel.optString("apiKey");
                    String projectId = channel.optString("projectId");
                    if (apiKey.isEmpty()) {
                        apiKey = null;
                    }
                    if (projectId.isEmpty()) {
                        projectId = null;
                    }
                    AliCloudPushUtil.getInstance().registerGcm(application, senderId, appId, projectId, apiKey);
                    FirebasePushHelper.getInstance().init(application, senderId, appId, projectId, apiKey);
                } else {
                    initPushResult.setCode(-1L);
                }
            }
            initPushResult.setMsg("success");
        } catch (JSONException e) {
            e.printStackTrace();
            initPushResult.setCode(-1L);
            initPushResult.setMsg(e.toString());
        }
        callback.success(initPushResult);
    }

    @Override
    public void enablePush(PushPigeonApi.PushParams params, PushPigeonApi.ResultCallback<PushPigeonApi.PushResult> callback) {
        // parseBoolean accepts only "true" in any case; "1", "yes" or any other value turns push
        // off.
        boolean enable = Boolean.parseBoolean(params.getParams().get("enable").toString());
        if (enable) {
            AliCloudPushUtil.getInstance().turnOnPush();
        } else {
            AliCloudPushUtil.getInstance().turnOffPush();
        }
        PushPigeonApi.PushResult pushResult = new PushPigeonApi.PushResult();
        pushResult.setCode(0L);
        callback.success(pushResult);
    }

    @Override
    public void getBindDevicePushParams(PushPigeonApi.PushParams params, PushPigeonApi.ResultCallback<PushPigeonApi.PushResult> callback) {
        PushPigeonApi.PushResult pushResult = new PushPigeonApi.PushResult();
        try {
            // FCM is chosen only when useAndroidFCM is Boolean true; the string "true" does not
            // match under Objects.equals.
            Object useAndroidFcm = params.getParams() == null ? false : params.getParams().get("useAndroidFCM");
            boolean useFcm = Objects.equals(useAndroidFcm, true);
            // The token lookup runs on a new thread and posts back to the main looper, so the
            // callback always runs on the main thread.
            new Thread(() -> {
                JSONObject jso = new JSONObject();
                boolean playServicesAvailable = false;
                try {
                    // Any failure in the Play services check counts as unavailable, so the Ali
                    // channel is used.
                    playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activityPluginBinding.getActivity().getApplication()) == ConnectionResult.SUCCESS;
                } catch (Exception ignore) {
                }
                boolean googleEnabled = useFcm && playServicesAvailable;
                try {
                    if (googleEnabled) {
                        Log.i(TAG, "getBindDevicePushParams: google");
                        String googleToken = FirebasePushHelper.getInstance().getToken();
                        // Result data is JSON such as {"channel":"GOOGLE","tokenId":"..."}, or
                        // channel "ALI" with the Ali device id.
                        jso.put("channel", "GOOGLE");
                        jso.put("tokenId", googleToken);
                    } else {
                        Log.i(TAG, "getBindDevicePushParams: ALI");

                        String aliToken = AliCloudPushUtil.getInstance().getDeviceId();
                        jso.put("channel", "ALI");
                        jso.put("tokenId", aliToken);
                    }

                    Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        try {
                            pushResult.setData(jso.toString());
                            pushResult.setCode(0L);
                            callback.success(pushResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    // A failure building the JSON is still answered on the main thread, with code
                    // -1 and the exception message.
                    e.printStackTrace();
                    Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        try {
                            pushResult.setCode(-1L);
                            pushResult.setMsg(e.getMessage());
                            callback.success(pushResult);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            // Reached only when something fails before the thread starts; the reply then carries
            // code -1 with no message.
            e.printStackTrace();
            pushResult.setCode(-1L);
            callback.success(pushResult);
        }

    }


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // pushFlutterApi and the host handlers share the engine's messenger, so both sides work
        // only while the engine is attached.
        pushFlutterApi = new PushPigeonApi.PushFlutterApi(binding.getBinaryMessenger());
        PushPigeonApi.PushHostApi.setUp(binding.getBinaryMessenger(), this);
        // Registered under PushServer.class and removed in onDetachedFromEngine.
        registerService(PushServer.class, this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        unRegisterService(PushServer.class);
    }


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityPluginBinding = binding;
        // Subscribes to ZGMessageReceiver's eventBus, not the default EventBus; only
        // onDetachedFromActivity unsubscribes, so configuration changes keep the subscription.
        ZGMessageReceiver.eventBus.register(this);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The new activity's binding replaces the one cleared for the configuration change.
        activityPluginBinding = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Clears the binding; initPush and getBindDevicePushParams need it back before use.
        this.activityPluginBinding = null;
    }

    @Override
    public void onDetachedFromActivity() {
        ZGMessageReceiver.eventBus.unregister(this);
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // Adding the plugin makes the engine call onAttachedToEngine, and onAttachedToActivity
        // once an activity is attached.
        flutterEngine.getPlugins().add(this);
    }

    /**
     * MAIN thread mode delivers on the main thread, where Flutter channel calls must be made.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveCloudMessage(ZGMessageReceiver.CloudMessage cloudMessage) {
        // The round trip through JSON turns the CloudMessage into a plain Map that the codec can
        // send; the Flutter reply is ignored.
        String messageJson = JsonHelper.getInstance().toJson(cloudMessage);
        PushPigeonApi.PushParams params = new PushPigeonApi.PushParams();
        Map map = JsonHelper.getInstance().parse(messageJson, Map.class);
        params.setParams(map);
        pushFlutterApi.sendPushMessage(params, result -> {

        });
    }
}

/*
 * Wraps the push SDK for the app through one shared instance. It sets up a high-importance
 * notification channel, starts the SDK, registers the device for cloud push, can also register for
 * Firebase messaging, and switches the push channel on or off. init must run first because it
 * caches the CloudPushService that turnOnPush and turnOffPush read; until then those two calls do
 * nothing. The SDK calls are asynchronous and report through CommonCallback, so the public methods
 * return before the outcome is known, and the outcome is only logged.
 */
package com.welrerio.magichome2.server.could_push;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.GcmRegister;
import com.alibaba.sdk.android.push.utils.ThreadUtil;
import com.briturn.light.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.taobao.accs.utl.ALog;
import com.welrerio.magichome2.server.could_push.bean.PushExtraParam;

/**
 * Lazily created singleton: the first getInstance call builds it and later calls return the same
 * object, so the service cached by init is seen by every caller.
 */
public class AliCloudPushUtil {
    private static AliCloudPushUtil instance;

    private PushExtraParam extraParam = null;
    private CloudPushService cloudPushService = null;

    private AliCloudPushUtil() {
    }

    public static AliCloudPushUtil getInstance() {
        if (instance == null) {
            instance = new AliCloudPushUtil();
        }
        return instance;
    }

    public String getDeviceId() {
        return PushServiceFactory.getCloudPushService().getDeviceId();
    }

    public void init(Application application) {
        // The channel is created before the SDK starts, so it already exists by the time a push
        // can be shown.
        createNotificationChannel(application);
        PushInitConfig config = new PushInitConfig.Builder().application(application).loopStartChannel(true).loopInterval(30 * 1000).build();
        // PushServiceFactory must be initialised before getCloudPushService is called on the next
        // line.
        PushServiceFactory.init(config);
        // Cached for turnOnPush and turnOffPush; while it is still null those methods return at
        // once.
        cloudPushService = PushServiceFactory.getCloudPushService();
    }

    /**
     * Android 8.0 以上创建通知渠道
     */
    private void createNotificationChannel(Application app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            String name = app.getString(R.string.notification_channel_name);
            String description = app.getString(R.string.notification_channel_content);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Notifications must name the id "1" to post into this channel. Creating a channel
            // whose id already exists updates its name and description rather than adding a second
            // channel.
            NotificationChannel mChannel = new NotificationChannel("1", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // The first value is the wait before vibrating, and the rest alternate vibrate and
            // pause lengths in milliseconds: wait 100, vibrate 200, pause 300, and so on.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Registers this device with the cloud push service. The callback only logs, so a failure
     * shows in logcat with its error code and message and is not passed back to the caller.
     */
    public void registerPush(Context context) {
        PushServiceFactory.getCloudPushService().register(context, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("AliCloudPushUtil", "init cloudchannel success" + " response:" + response);
                Log.d("AliCloudPushUtil", "deviceToken:" + getDeviceId());
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d("AliCloudPushUtil", "init cloudchannel failed" + " -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    public void registerGcm(Context context, String senderId, String applicationId, String projectId, String apiKey) {
        // With both projectId and apiKey, registration goes straight to GcmRegister. Otherwise a
        // FirebaseOptions with only sender id and application id is built off the calling thread.
        if (projectId != null && apiKey != null) {
            GcmRegister.register(context, senderId, applicationId, projectId, apiKey);
        } else {
            // The Firebase path runs on the SDK's shared executor, so registerGcm returns at once
            // and the calling thread is not blocked.
            ThreadUtil.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i("AliCloudPushUtil", "run: " + applicationId);
                        FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                        builder.setGcmSenderId(senderId);                          // 设置Sender ID
                        builder.setApplicationId(applicationId);             // 设置App
                        FirebaseOptions options = builder.build();

                        // 自定义实例
                        try {
                            // initializeApp throws if a default FirebaseApp already exists, for
                            // example on a second call. Catching that failure on its own lets the
                            // token report below still run.
                            FirebaseApp.initializeApp(context.getApplicationContext(), options);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        // 上报
                        GcmRegister.tryGetTokenAndReport(context);
                    } catch (Throwable e) {
                        // The outer catch keeps any other failure, including one from building the
                        // options, from escaping the pool thread; it is logged and dropped.
                        ALog.e("MPS:GcmRegister", "register", e);
                    }
                }
            });
        }
    }

    /**
     * Reads the channel status first and asks to turn the channel off only when the status is not
     * already "off", so a repeated call sends no second request. Both steps are asynchronous, and
     * only the final success is logged.
     */
    public void turnOffPush() {
        if (this.cloudPushService == null) return;

        this.cloudPushService.checkPushChannelStatus(new CommonCallback() {
            @Override
            public void onFailed(String strErrorCode, String strMessage) {
            }

            @Override
            public void onSuccess(String strStatus) {
                if (!"off".equals(strStatus)) {
                    AliCloudPushUtil.this.cloudPushService.turnOffPushChannel(new CommonCallback() {
                        @Override
                        public void onFailed(String strErrorCode, String strMessage) {
                        }

                        @Override
                        public void onSuccess(String s) {
                            Log.i("AliCloudPushUtil", "推送已关闭");
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirrors turnOffPush: the channel is turned on only when the reported status is not already
     * "on", and only the final success is logged.
     */
    public void turnOnPush() {
        if (this.cloudPushService == null) return;

        this.cloudPushService.checkPushChannelStatus(new CommonCallback() {
            @Override
            public void onFailed(String strErrorCode, String strMessage) {
            }

            @Override
            public void onSuccess(String strStatus) {
                if (!"on".equals(strStatus)) {
                    AliCloudPushUtil.this.cloudPushService.turnOnPushChannel(new CommonCallback() {
                        @Override
                        public void onFailed(String strErrorCode, String strMessage) {
                        }

                        @Override
                        public void onSuccess(String s) {
                            Log.i("AliCloudPushUtil", "推送已打开");
                        }
                    });
                }
            }
        });
    }
}

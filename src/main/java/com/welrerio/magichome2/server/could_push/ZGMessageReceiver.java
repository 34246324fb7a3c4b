/*
 * Receives messages from the Ali push SDK, and from Firebase through the static
 * handleFirebaseMessage, and turns each one into a CloudMessage posted on the static eventBus,
 * which PushServer forwards to Flutter. Data messages and Firebase messages are posted with
 * isNotification false, and displayed notifications with true. A tapped notification is parsed
 * from its extra JSON and opened through PushNotifyHandler, and the other callbacks only log.
 */
package com.welrerio.magichome2.server.could_push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ZGMessageReceiver extends MessageReceiver {
    /**
     * A private bus instance, separate from EventBus.getDefault(); only subscribers registered on
     * this field, such as PushServer, receive the posts.
     */
    public static final EventBus eventBus = new EventBus();

    public static @Keep
    class CloudMessage {
        private final String title;
        private final String summary;
        private final Map extraMap;
        private boolean isNotification;

        public CloudMessage(boolean isNotification, String title, String summary, Map extraMap) {
            this.title = title;
            this.summary = summary;
            this.extraMap = extraMap;
            this.isNotification = isNotification;
        }

        public Object getExtraMap() {
            return extraMap;
        }

        public String getSummary() {
            return summary;
        }

        public String getTitle() {
            return title;
        }
    }

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        Log.i("ZGMessageReceiver",
                "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
        // Only messageId, appId and traceInfo are passed on as extras; the message body travels as
        // the summary.
        Map extra = new HashMap();
        extra.put("messageId", cPushMessage.getMessageId());
        extra.put("appId", cPushMessage.getAppId());
        extra.put("traceInfo", cPushMessage.getTraceInfo());
        CloudMessage cloudMessage = new CloudMessage(false, cPushMessage.getTitle(), cPushMessage.getContent(), extra);
        eventBus.post(cloudMessage);
    }


    /**
     * 处理Firebase的推送消息
     *
     * @param remoteMessage
     */
    public static void handleFirebaseMessage(RemoteMessage remoteMessage) {
        // Data-only messages have no notification part, so title and body become "" rather than
        // null.
        String title = remoteMessage.getNotification() == null ? "" : remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification() == null ? "" : remoteMessage.getNotification().getBody();
        Log.i("ZGMessageReceiver",
                "收到一条Firebase推送消息 ： " + title + ", content:" + body);

        // Copies the data map, so later changes to the RemoteMessage's map do not reach
        // subscribers.
        HashMap<String, String> extraMap = new HashMap<>(remoteMessage.getData());

        CloudMessage cloudMessage = new CloudMessage(false, title, body, extraMap);
        eventBus.post(cloudMessage);
    }


    /**
     * 推送通知的回调方法
     *
     * @param context  上下文
     * @param title    推送的通知的标题
     * @param summary  推送消息的内容
     * @param extraMap 扩展字段
     */
    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        if (extraMap != null) {
            for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                Log.i("ZGMessageReceiver",
                        "@Get diy param : Key=" + entry.getKey() + " , Value=" + entry.getValue());
            }
        } else {
            Log.i("ZGMessageReceiver", "@收到通知 && 自定义消息为空");
        }
        Log.i("ZGMessageReceiver", "收到一条推送通知 ： " + title + ", summary:" + summary);

        // extraMap may be null here and is passed on as is.
        CloudMessage cloudMessage = new CloudMessage(true, title, summary, extraMap);
        eventBus.post(cloudMessage);
    }

    /**
     * 无动作通知点击回调
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.i("ZGMessageReceiver",
                "onNotificationClickedWithNoAction ： " + " : " + title + " : " + summary + " : " + extraMap);
    }


    @Override
    public void onNotificationOpened(Context context, String title, String summary,
                                     String extraMap) {
        Log.i("ZGMessageReceiver",
                "c ： " + " : " + title + " : " + summary + " : " + extraMap);
        try {
            // The extras arrive as JSON text; fastjson parses an object into a Map, which
            // PushNotifyHandler reads msgCode and url from.
            Map extra = (Map) JSON.parse(extraMap);

            PushNotifyHandler.HandleResult result = PushNotifyHandler.createResult(context, "", "", extra);
            Intent intent = (Intent) result.getPayload();
            // The receiver context is not an activity, so NEW_TASK is needed to start one; both
            // actions carry an Intent, so the cast holds either way.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用处于前台时通知到达回调
     *
     * @param context   上下文
     * @param title     推送的通知的标题
     * @param summary   推送消息的内容
     * @param extraMap  扩展字段
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.i("ZGMessageReceiver",
                "onNotificationReceivedInApp ： " + " : " + title + " : " + summary + "  " + extraMap + " : " + openType + " : " + openActivity + " : " + openUrl);
    }
    /**
     * 通知删除回调
     */
    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        Log.i("ZGMessageReceiver", "onNotificationRemoved ： " + messageId);
    }
}

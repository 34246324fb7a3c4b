/*
 * Decides what tapping a push notification opens. createResult reads "msgCode" from the extra map:
 * "WEB_URL" gives a view Intent for the "url" value with launchUrlThenCloseApp, and anything else
 * wraps the whole map under "message" in an Intent for the Flutter activity with gotoFlutterPage.
 * Callers get the Intent as the payload and start it themselves with their own flags.
 */
package com.welrerio.magichome2.server.could_push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welrerio.wifi.MagicHome2FlutterActivity;

import java.util.HashMap;
import java.util.Map;

/**
 *  点击通知后的处理管理类
 *
 */
public class PushNotifyHandler {
    public enum Action {
        // 跳转到Flutter界面
        gotoFlutterPage,
        // 打开URL并结束程序
        launchUrlThenCloseApp,
    }

    /**
     * Pairs an Action with its payload; in createResult the payload is always an Intent.
     */
    public static class HandleResult {
        private Action action;
        private Object payload;

        public HandleResult(Action action, Object payload) {
            this.action = action;
            this.payload = payload;
        }

        public Action getAction() {
            return action;
        }

        public Object getPayload() {
            return payload;
        }
    }

    /**
     * 创建处理结果
     */
    public static HandleResult createResult(final Context context, String title, String content, final Map extraMap) {
        // Absent msgCode is null and falls to the Flutter branch; the url branch needs a non-null
        // "url" entry or toString() throws.
        Object msgCode = extraMap.get("msgCode");
        if ("WEB_URL".equals(msgCode)) {
            Uri uri = Uri.parse(extraMap.get("url").toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            return new HandleResult(Action.launchUrlThenCloseApp, intent);
        } else {
            HashMap<String, Object> args = new HashMap<>();
            // Flutter receives the full extra map under "message", not just selected fields.
            args.put("message", extraMap);
            // 打开FlutterActivity界面
            Intent intent = MagicHome2FlutterActivity.createIntent(context, 108, "push_message_handle_page", args);
            return new HandleResult(Action.gotoFlutterPage, intent);
        }
    }

    /**
     * True only when the Intent has extras containing the "google.message_id" key; an Intent with
     * no extras gives false.
     */
    public static boolean isFcmMessage(Intent intent) {
        return intent.getExtras() != null && intent.getExtras().containsKey("google.message_id");
    }
}

/*
 * Transparent landing activity for vendor-channel notification taps: onSysNoticeOpened maps the
 * notification extras through PushNotifyHandler, starts the chosen Intent, and always finishes
 * itself.
 */
package com.welrerio.magichome2.server.could_push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

public class ThirdPushPopupActivity extends AndroidPopupActivity {

    final String tag;

    public ThirdPushPopupActivity() {
        tag = ThirdPushPopupActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty FrameLayout gives the activity no visible content while it forwards the tap.
        setContentView(new FrameLayout(this));
    }


    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> map) {
        Log.d(tag, "Receive ThirdPush notification, title: " + title + ", content: " + summary + ", extraMap: " + map);
        try {
            PushNotifyHandler.HandleResult result = PushNotifyHandler.createResult(this, "", "", map);
            if (result.getAction() == PushNotifyHandler.Action.gotoFlutterPage) {
                Intent intent = (Intent) result.getPayload();
                // NEW_TASK together with CLEAR_TASK replaces any existing app task with the
                // Flutter page.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (result.getAction() == PushNotifyHandler.Action.launchUrlThenCloseApp) {
                startActivity((Intent) result.getPayload());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether the launch succeeded or threw, so this activity never stays open.
        finish();
    }
}

// Stands in for the Aliyun push SDK (not served): the activity that a vendor-channel notification tap opens. It reads
// the notification's title, summary and extraMap (a JSON object string) from its Intent and hands them on.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, String> extraMap = MessageReceiver.toMap(getIntent().getStringExtra("extraMap"));
        if (extraMap != null) {
            onSysNoticeOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("summary"), extraMap);
        }
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);
}

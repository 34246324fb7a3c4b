// Stands in for the Aliyun push SDK's FCM auxiliary channel (not served): a plain stand-in; the token is not
// reported to any push service.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class GcmRegister {
    public static void register(Context context, String sendId, String applicationId, String projectId, String apiKey) {
        Log.i("MPS:GcmRegister", "register " + sendId + " " + applicationId);
    }

    public static void tryGetTokenAndReport(Context context) {
        Log.i("MPS:GcmRegister", "tryGetTokenAndReport");
    }
}

// Stands in for the Aliyun push SDK (not served): starts the push service client and hands it out.
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService cloudPushService;

    public static synchronized void init(PushInitConfig config) {
        if (cloudPushService == null) {
            cloudPushService = new CloudPushService();
        }
    }

    public static synchronized CloudPushService getCloudPushService() {
        return cloudPushService;
    }
}

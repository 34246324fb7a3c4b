// Stands in for the Aliyun push SDK (not served): a plain stand-in for the push service client. Registration yields a
// device id kept for the app; the push channel is a switch ("on"/"off"). No push service is reached.
package com.alibaba.sdk.android.push;

import android.content.Context;

import java.util.UUID;

public class CloudPushService {
    private String deviceId;
    private boolean channelOn = true;

    public void register(Context context, CommonCallback callback) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        // register always reports success here with a device id made locally, unlike the Aliyun
        // SDK, which registers with its push service and can report failure through onFailed.
        callback.onSuccess("success");
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void checkPushChannelStatus(CommonCallback callback) {
        callback.onSuccess(channelOn ? "on" : "off");
    }

    public void turnOnPushChannel(CommonCallback callback) {
        channelOn = true;
        callback.onSuccess("on");
    }

    public void turnOffPushChannel(CommonCallback callback) {
        channelOn = false;
        callback.onSuccess("off");
    }
}

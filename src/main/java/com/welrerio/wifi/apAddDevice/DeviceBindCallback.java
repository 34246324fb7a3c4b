/*
 * Continues the setup flow once the cloud bind service answers. On success the device goes to
 * queryMeshConfig if it is a mesh gateway, or straight to goRouterSetup otherwise, carrying the
 * values gathered so far. On failure the error is shown and the screen closes.
 */
package com.welrerio.wifi.apAddDevice;

import com.welrerio.magichome2.server.ap_bind.bean.BindModel;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import service.RequestCallback;

/**
 * 设备绑定回调
 */
class DeviceBindCallback implements RequestCallback<BindModel> {
    final ApSettingDeviceActivity activity;
    final BaseDeviceInfo info;
    final String ssid;
    final String macId;
    final String firmwareVer;

    DeviceBindCallback(ApSettingDeviceActivity activity, BaseDeviceInfo info, String ssid, String macId, String  firmwareVer) {
        this.activity = activity;
        this.info = info;
        this.ssid = ssid;
        this.macId = macId;
        this.firmwareVer = firmwareVer;
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        // The numeric error code serves as the dialog title, and closing the dialog finishes the
        // activity.
        activity.showConfirmAlert(errorCode + "", errorMsg, this::onErrorDialogFinish);
    }

    private void onErrorDialogFinish(boolean isConfirmed) {
        activity.finish();
    }

    @Override
    public void onSuccess(BindModel bindModel) {
        if (bindModel == BindModel.sig_mesh_gateway) {
            activity.queryMeshConfig(info, ssid, macId, firmwareVer, bindModel);
        } else {
            activity.goRouterSetup(info, ssid, macId, firmwareVer, bindModel);
        }
    }
}

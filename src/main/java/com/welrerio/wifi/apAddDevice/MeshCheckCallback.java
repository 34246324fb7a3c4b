package com.welrerio.wifi.apAddDevice;

import telink.model.ConfirmDialogInfo;
import service.RequestCallback;
import yk.i_2;

/**
 * 检查MESH回调处理类
 */
class MeshCheckCallback implements RequestCallback<ConfirmDialogInfo> {
    final ApSettingDeviceActivity activity;
    final i_2 emitter;

    MeshCheckCallback(ApSettingDeviceActivity activity, i_2 emitter) {
        this.activity = activity;
        this.emitter = emitter;
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        // A cloud failure becomes an error on the Scan stream, which shows the generic failure
        // alert.
        emitter.onError(new RuntimeException(errorMsg));
    }

    @Override
    public void onSuccess(ConfirmDialogInfo info) {
        emitter.onNext(info);
    }
}

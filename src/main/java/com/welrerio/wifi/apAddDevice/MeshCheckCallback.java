package com.welrerio.wifi.apAddDevice;

import telink.model.ConfirmDialogInfo;
import service.RequestCallback;
import io.reactivex.ObservableEmitter;

/**
 * 检查MESH回调处理类
 */
class MeshCheckCallback implements RequestCallback<ConfirmDialogInfo> {
    final ApSettingDeviceActivity activity;
    final ObservableEmitter emitter;

    MeshCheckCallback(ApSettingDeviceActivity activity, ObservableEmitter emitter) {
        this.activity = activity;
        this.emitter = emitter;
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        // A cloud failure becomes an error on the queryMeshConfig stream, which shows the generic
        // failure alert.
        emitter.onError(new RuntimeException(errorMsg));
    }

    @Override
    public void onSuccess(ConfirmDialogInfo info) {
        emitter.onNext(info);
    }
}

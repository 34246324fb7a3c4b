package app.bind;

import androidx.annotation.Nullable;

import com.welrerio.magichome2.server.ap_bind.bean.BindData;
import com.welrerio.magichome2.server.ap_bind.bean.BindModel;

import telink.model.ConfirmDialogInfo;
import service.CommandHandler;
import service.RequestCallback;

/**
 * Every operation reports its outcome through the supplied callback instead of returning a value.
 */
public interface CloudBindService extends CommandHandler {

    void getBindModel(int permit, RequestCallback<BindModel> callback);

    /**
     * offsetMinutes is passed as a String, not a number.
     */
    void getBindData(int accessRole, BindModel model, String deviceName, String productKey, String key, String deviceId, String masterKey, String deviceMac, String offsetMinutes, RequestCallback<BindData> callback);

    /**
     * bindData may be null. On success the callback receives a Long.
     */
    void bindDeviceToCloud(int source, BindModel model,
                           String productKey,
                           String deviceMac,
                           String localKey,
                           String deviceId,
                           @Nullable BindData bindData,
                           String deviceName,
                           int opType,
                           RequestCallback<Long> callback);

    /**
     * Any dialog details reach the caller through the callback as a ConfirmDialogInfo.
     */
    void checkNeedRemoveLocalMeshDevice(String deviceId, BindModel model, RequestCallback<ConfirmDialogInfo> callback);

}

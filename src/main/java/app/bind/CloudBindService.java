/*
 * Declares the cloud-binding operations, each of which reports its result through a
 * RequestCallback rather than returning a value. The BindModel that getBindModel delivers is the
 * type the other three methods take as input.
 */
package app.bind;

import androidx.annotation.Nullable;

import com.welrerio.magichome2.server.ap_bind.bean.BindData;
import com.welrerio.magichome2.server.ap_bind.bean.BindModel;

import telink.model.ConfirmDialogInfo;
import service.CommandHandler;
import service.RequestCallback;

public interface CloudBindService extends CommandHandler {

    void getBindModel(int productId, RequestCallback<BindModel> callback);

    /**
     * ip is passed as a String, not a number.
     */
    void getBindData(int productId, BindModel model, String moduleId, String mac, String server, String serverOld, String firmwareVer, String deviceTypeConfigData, String ip, RequestCallback<BindData> callback);

    void bindDeviceToCloud(int productId, BindModel model,
                           String moduleId,
                           String mac,
                           String macId,
                           String deviceTypeConfigData,
                           @Nullable BindData bindData,
                           String firmwareVer,
                           int version,
                           RequestCallback<Long> callback);

    void checkNeedRemoveLocalMeshDevice(String mac, BindModel model, RequestCallback<ConfirmDialogInfo> callback);

}

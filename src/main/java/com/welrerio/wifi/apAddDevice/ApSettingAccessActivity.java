/*
 * Joins a device, after access-point setup, to the user's router and then binds it to the cloud
 * account. onCreate reads the setup data from intent extras, builds the progress fragment and
 * three failure fragments, and starts a SetupConnectToWiFiManager. Its outcome either leads to
 * cloud binding, which on success saves the router password and opens the Flutter "apBindFinish"
 * page, or to one of the failure fragments. Every retry path calls startConnect again, which
 * builds a fresh manager while reusing the same fragments.
 */
package com.welrerio.wifi.apAddDevice;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.briturn.light.R;
import com.welrerio.magichome2.flutter.ResetDeviceHelpActivity;
import com.welrerio.magichome2.server.ap_bind.bean.BindData;
import com.welrerio.magichome2.server.ap_bind.bean.BindModel;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.SetupConnectToWiFiManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.MagicHome2FlutterActivity;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.HashMap;

import app.bind.CloudBindService;
import udp.RouterConfigBuilder;
import fragment.ConnectProgressFragment;
import service.RequestCallback;
import service.ServiceLocator;
import app.util.SettingsStore;
import app.network.NetworkBinder;

public class ApSettingAccessActivity extends ActivityBase {
    private final static String TAG = ApSettingAccessActivity.class.getName();
    private BaseDeviceInfo deviceInfo;
    private String fromSsid;
    private WifiInfo wifiInfo;
    private String macId;
    private String firmwareVer;
    private String toRouterPassword;
    private String serverAddress;
    private String uuid;
    private BindModel bindModel;
    private String deviceTypeData;
    private String server;
    private String serverOld;
    private BindData bindData;

    /**
     * These fragments are created once in onCreate and reused for every retry, so their state
     * carries across attempts.
     */
    private ConnectProgressFragment progressFragment;
    private ApAccessConnectRouterFragment routerFailedFragment;
    private ConnectRouterErrorFragment deviceFailedFragment;
    private ConnectRemoteErrorFragment localOnlyFragment;

    /**
     * Replaced on every startConnect; onDestroy only detaches the listener of the latest instance.
     */
    private SetupConnectToWiFiManager connectManager;

    private void showFragment(Fragment targetFragment) {
        // replace puts one fragment at a time in fl_show, so each call swaps the whole screen
        // state.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_show, targetFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_setting_access);
        ImageButton closeButton = findViewById(R.id.img_btn_close);
        closeButton.setOnClickListener(this::onCloseClicked);

        final Intent intent = getIntent();
        deviceInfo = (BaseDeviceInfo) intent.getSerializableExtra("BaseDeviceInfo");
        fromSsid = intent.getStringExtra("FromSSID");
        wifiInfo = intent.getParcelableExtra("wifiInfo");
        macId = intent.getStringExtra("MAC_ID");
        firmwareVer = intent.getStringExtra("FirmwareVer");
        toRouterPassword = intent.getStringExtra("ToRouterPassword");
        serverAddress = intent.getStringExtra("serverAddress");
        uuid = intent.getStringExtra("uuid");
        // Enum valueOf throws on a null or unknown name, so the "bindModel" extra must be present
        // and match a BindModel constant.
        bindModel = BindModel.valueOf(intent.getStringExtra("bindModel"));
        deviceTypeData = intent.getStringExtra("deviceTypeData");
        server = intent.getStringExtra("server");
        serverOld = intent.getStringExtra("serverOld");
        bindData = intent.getParcelableExtra("bindData");

        progressFragment = ConnectProgressFragment.newInstance();
        // wifiInfo is dereferenced right away, so the "wifiInfo" extra is required; this
        // fragment's retry action reruns startConnect.
        routerFailedFragment = new ApAccessConnectRouterFragment(wifiInfo.getSsid(), this::startConnect);

        // Shown when cloud binding fails after a result other than local-only: retry reruns the
        // connection, help opens the reset guide, and reconfigure restarts setup in
        // ApSettingDeviceActivity with the same device info and closes this screen.
        deviceFailedFragment = new ConnectRouterErrorFragment(wifiInfo.getSsid(), toRouterPassword, new ConnectRouterErrorFragment.RouterErrorListener() {

            @Override
            public void onRetry() {
                startConnect();
            }

            @Override
            public void onHelp() {
                startActivity(new Intent(ApSettingAccessActivity.this, ResetDeviceHelpActivity.class));
            }

            @Override
            public void onReconfigure() {
                Intent it = new Intent(ApSettingAccessActivity.this, ApSettingDeviceActivity.class);
                it.putExtra("BaseDeviceInfo", deviceInfo);
                startActivity(it);
                finish();
            }
        });
        // Shown when binding fails after a local-only result: cancel closes this screen and retry
        // reruns the connection.
        localOnlyFragment = new ConnectRemoteErrorFragment(wifiInfo.getSsid(), new ConnectRemoteErrorFragment.RemoteErrorListener() {
            @Override
            public void onCancel() {
                finish();
            }


            @Override
            public void onRetry() {
                startConnect();
            }
        });
        startConnect();
    }

    private void onCloseClicked(final View v) {
        finish();
    }

    /**
     * Binding is attempted whatever the connection outcome was; on failure the outcome picks which
     * error fragment to show, and on success the cloud id is handed to Flutter under request code
     * 102.
     */
    private void onConnectFinished(SetupConnectToWiFiManager.FinishedType finishedType) {
        ServiceLocator.getService(CloudBindService.class).bindDeviceToCloud(deviceInfo.getProductType(), bindModel, deviceInfo.getModuleType().moduleId, deviceInfo.getDeviceId(), macId, deviceTypeData, bindData, firmwareVer, deviceInfo.getGroup(), new RequestCallback<Long>() {
            @Override
            public void onFailure(int errorCode, String message) {
                showFragment(finishedType == SetupConnectToWiFiManager.FinishedType.FinishedType_Success_LocalOnly ? localOnlyFragment : deviceFailedFragment);
            }

            @Override
            public void onSuccess(Long cloudId) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceId", cloudId);
                // The password is stored under the SSID as key, and that SSID is recorded as the
                // last successful one, only once binding has succeeded.
                SettingsStore.getInstance().putString(wifiInfo.getSsid(), toRouterPassword);
                SettingsStore.getInstance().setLastSuccessSsid(wifiInfo.getSsid());
                MagicHome2FlutterActivity.startPage(ApSettingAccessActivity.this, 102, "apBindFinish", map);
            }
        });
    }

    /**
     * Shows the progress screen and starts a new manager each time, so a retry never reuses an
     * earlier manager's state.
     */
    private void startConnect() {
        showFragment(progressFragment);
        connectManager = new SetupConnectToWiFiManager(wifiInfo, fromSsid, deviceInfo, toRouterPassword, macId, firmwareVer, false);
        connectManager.setProgressListener(new SetupConnectToWiFiManager.ProgressListener() {
            @Override
            public void onProgress(SetupConnectToWiFiManager m, float progress) {
                // Progress is scaled by 100 and rounded, e.g. 0.456 becomes 45.6 and then 46.
                progressFragment.setProgress(Math.round(progress * 100));
            }

            @Override
            public void onError(SetupConnectToWiFiManager m, String openId) {
                // Only for devices with the capability flag that are not online remotely; the
                // server config goes out on its own thread, so this callback returns without
                // waiting for it.
                if (deviceInfo.hasCapability() && deviceInfo.getRemoteStatus() != BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine)
                    new Thread(() -> RouterConfigBuilder.sendServerConfig(openId, serverAddress, deviceInfo.getModuleType().moduleName)).start();
            }

            @Override
            public void onFinished(SetupConnectToWiFiManager m, SetupConnectToWiFiManager.FinishedType finishedType) {
                // The first two cases have no break, so after logging they fall through and also
                // try cloud binding like the success cases.
                switch (finishedType) {
                    case FinishedType_NetworkNotChange:
                    case FinishedType_DiscorveDeviceFailed: {
                        Log.i(TAG, "NetworkNotChange  Or  DiscorveDeviceFailed");
                    }
                    case FinishedType_Success:
                    case FinishedType_Success_RemoteOnly:
                    case FinishedType_Success_LocalOnly: {
                        onConnectFinished(finishedType);
                        break;
                    }
                    // A failed hop to the router skips binding and offers the retry screen.
                    case FinishedType_NetworkToRouterFailed: {
                        Log.i(TAG, "NetworkToRouterFailed");
                        showFragment(routerFailedFragment);
                        break;
                    }
                    // Any other finish type is ignored, leaving the progress fragment on screen.
                    default:
                        break;
                }
            }

            @Override
            public void onNetworkChanged() {
                // From Android Q on, any process network binding is dropped when the network
                // changes; older versions do nothing here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NetworkBinder.getInstance().unbindNetwork();
                }
            }
        });
        connectManager.start();
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops the manager's later callbacks from touching fragments of a
        // destroyed activity; the manager itself is not stopped.
        connectManager.setProgressListener(null);
        super.onDestroy();
    }
}

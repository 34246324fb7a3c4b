/*
 * Guides the user onto the device's own Wi-Fi network, identifies the device there over the local
 * network, and hands off to the router setup screen. When the system Wi-Fi settings return,
 * queryModuleByName runs first. For known models it goes through loadModuleData, and for the rest
 * it goes straight to queryModuleDetail. queryModuleDetail asks the cloud bind service for a bind
 * model, and DeviceBindCallback then calls goRouterSetup, running queryMeshConfig first for a mesh
 * gateway. Each step does its network work through RxSchedulers behind a loading indicator, and
 * the server addresses and device type data read in onCreate are passed on to the next screen.
 */
package com.welrerio.wifi.apAddDevice;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.bind.CloudBindService;
import telink.model.ConfirmDialogInfo;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import common.Result;
import com.welrerio.wifi.Device.ModuleType.BaseModuleType;
import androidx.activity.result.contract.ActivityResultContracts;
import app.util.NetworkUtils;
import device.protocol.DeviceStateQuery;
import app.network.RxSchedulers;
import service.ServiceLocator;
import udp.RouterConfigBuilder;
import udp.UdpClient;
import app.wifi.WifiHelper;

import com.briturn.light.R;
import com.welrerio.magichome2.flutter.ResetDeviceHelpActivity;
import com.welrerio.magichome2.server.ap_bind.bean.BindModel;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import welrerio.wifi.library.model.Module;

import org.json.JSONObject;

public class ApSettingDeviceActivity extends ActivityBase {
    private String server;
    private String serverOld;
    /**
     * Holds the chain started by the latest query method; each query replaces it, and onDestroy
     * disposes whatever it holds at that moment.
     */
    private Disposable subscription;
    private String deviceTypeData;

    /**
     * Finishes this screen after starting router setup, so going back does not return here.
     */
    final void goRouterSetup(BaseDeviceInfo baseDeviceInfo, String fromSSID, String MAC_ID, String firmwareVer, BindModel bindModel) {
        Intent intent = new Intent(ApSettingDeviceActivity.this, ApSettingRouterActivity.class);
        intent.putExtra("BaseDeviceInfo", baseDeviceInfo);
        intent.putExtra("FromSSID", fromSSID);
        intent.putExtra("MAC_ID", MAC_ID);
        intent.putExtra("FirmwareVer", firmwareVer);
        // A module type that supports the new server gets server here, any other gets serverOld;
        // both are still passed under their own keys below.
        intent.putExtra("serverAddress", baseDeviceInfo.getModuleType().supportsNewServer() ? this.server : this.serverOld);
        intent.putExtra("bindModel", bindModel.name());
        intent.putExtra("deviceTypeData", this.deviceTypeData);
        intent.putExtra("serverOld", this.serverOld);
        intent.putExtra("server", this.server);
        ApSettingDeviceActivity.this.startActivity(intent);
        ApSettingDeviceActivity.this.finish();
    }
    private void onCloseClick(View v) {
        finish();
    }

    /**
     * Runs whatever result code the settings screen returns; the lookup starts only if
     * NetworkUtils.isTargetDevice accepts the current connection, and it uses that connection's
     * SSID.
     */
    private void onWifiSettingsResult(ActivityResult result) {
        WifiHelper mWifiHelper = new WifiHelper(this);
        if (NetworkUtils.isTargetDevice(mWifiHelper))
        {

            {
                queryModuleByName(mWifiHelper.getSsid());
            }

        } else {
            this.showCancelableAlert("", this.getString(R.string.connect_device_ap_tips1), true);
        }

    }

    /**
     * The settings result reaches onWifiSettingsResult through the launcher registered in
     * bindViews.
     */
    private static void openWifiSettings(ActivityResultLauncher<Intent> settingsLauncher, View v) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        settingsLauncher.launch(intent);

    }

    private void onResetHelpClick(View v) {
        openResetHelp();
    }

    private void openResetHelp() {
        Intent intent = new Intent(ApSettingDeviceActivity.this, ResetDeviceHelpActivity.class);
        ApSettingDeviceActivity.this.startActivity(intent);
    }

    /**
     * Reached only from DeviceBindCallback for a mesh gateway. It asks the device over UDP whether
     * it has sub-devices, and if so lets the cloud decide whether local mesh data must be removed
     * before setup continues.
     */
    final void queryMeshConfig(final BaseDeviceInfo baseDeviceInfo, final String fromSSID, final String MAC_ID, final String firmwareVer, final BindModel bindModel) {
        this.showLoading();
        this.subscription = RxSchedulers.applySchedulers(Observable.create(emitter -> {
            UdpClient client = new UdpClient(baseDeviceInfo.getName());

            try {
                if (!client.open()) {
                    throw new RuntimeException("open udp failed");
                }
                // Query the mesh configuration up to three times; no valid answer leaves the response null
                int attempt = 0;
                String reply;
                while (true) {
                    // Resetting reply before the limit check makes an exhausted loop end with null
                    // even if the last answer was non-null. For example, three answers without
                    // "+ok" raise attempt to 3, and the fourth pass breaks with reply null.
                    reply = null;
                    if (attempt >= 3) {
                        break;
                    }

                    try {
                        // Each try waits up to 2500 ms; an exception counts as a failed try rather
                        // than ending the loop.
                        reply = client.sendAndReceive("AT+MESHCFG\r", 2500);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (reply == null || !reply.startsWith("+ok")) {
                        ++attempt;
                        continue;
                    }
                    break;
                }
                if (reply == null) {
                    throw new RuntimeException("load data failed");
                }
                // Carriage returns are stripped and only the text between the first and second '='
                // is parsed. For example, "+ok={\"hasSubDevice\":1}\r" yields the object
                // {"hasSubDevice":1}. A reply with no '=' throws here and reaches the error
                // handler.
                JSONObject json = new JSONObject(reply.replaceAll("\r", "").split("=")[1]);
                boolean hasSubDevice = json.getInt("hasSubDevice") == 1;
                if (hasSubDevice) {
                    // The emitter stays open until MeshCheckCallback emits the cloud's answer or
                    // an error; the UDP client has already been closed by then.
                    runOnUiThread(() -> ServiceLocator.getService(CloudBindService.class).checkNeedRemoveLocalMeshDevice(baseDeviceInfo.getDeviceId(), bindModel, new MeshCheckCallback(this, emitter)));
                } else

                {
                    // No sub-devices means nothing to remove, so the subscriber goes straight to
                    // router setup.
                    emitter.onNext(new ConfirmDialogInfo(false, "", ""));
                }


            } finally {
                try {
                    client.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }))

                .subscribe(value -> {
                       ConfirmDialogInfo result = (ConfirmDialogInfo) value;
                       dismissLoading();
                       // When local devices must be removed, the user only sees the cloud's
                       // message and the screen closes on any answer; setup does not continue.
                       if (result.isNeedRemoveLocalDevice()) {
                           showConfirmAlert(result.getTitle(), result.getContent(), isConfirmed -> finish());

                       } else {
                           goRouterSetup(baseDeviceInfo, fromSSID, MAC_ID, firmwareVer, bindModel);

                       }
                   },

                        throwable -> {
                            // Every queryMeshConfig failure ends here, including open failure, no
                            // valid reply and malformed JSON.
                            dismissLoading();
                            showAlert(getString(R.string.obtain_device_info_failed), getString(R.string.obtain_device_error_info));
                        });
    }

    @SuppressWarnings("unchecked")
    private void queryModuleByName(String fromSSID) {
        this.showLoading();
        this.subscription = RxSchedulers.applySchedulers(Observable.create(emitter -> {
            Result<Module> result = null;
            // Two tries at most; the loop keeps the last result, so after two failures the
            // subscriber sees the second failure's code.
            for (int i = 0; i < 2; ++i) {
                result = RouterConfigBuilder.queryModule();
                if (result.getCode() == 0) {
                    break;
                }

            }
            emitter.onNext(result);
        })).subscribe(value -> {
                  Result<Module> result = (Result<Module>) value;
                  dismissLoading();
                  if (result.getCode() == 0) {
                      Module module = result.getData();
                      BaseModuleType moduleType = BaseModuleType.forName(module.getModuleId());
                      // Special models are checked first and stop the flow with an alert even if
                      // they would also count as known.
                      if (BaseDeviceInfo.isSpecialModel(moduleType))
                      {
                          showAlert("", getString(R.string.unknown_device_370));

                      } else if (BaseDeviceInfo.isKnownModel(module.getModuleId())) {
                          // Known models need their MAC and firmware read first.
                          loadModuleData(result.getData(), result.getData().getIpAddress(), fromSSID);

                      } else {
                          // Other models skip that read, so MAC and firmware travel on as empty
                          // strings.
                          queryModuleDetail(result.getData(), fromSSID, "", "");
                      }
                  } else {
                      showAlert(getString(R.string.obtain_device_info_failed), getString(R.string.obtain_device_error_info));
                  }
              },

                throwable -> {
                    dismissLoading();
                    showAlert(getString(R.string.obtain_device_info_failed), getString(R.string.obtain_device_error_info));
                });
    }

    @SuppressWarnings("unchecked")
    private void queryModuleDetail(Module module, String fromSSID, String MAC_ID, String firmwareVer) {
        this.showLoading();
        this.subscription = RxSchedulers.applySchedulers(Observable.create(emitter -> {
            // The module's own IP is queried with a 2500 ms timeout.
            Result<DeviceState> result = DeviceStateQuery.queryState(module.getModuleId(), module.getIpAddress(), 2500);
            emitter.onNext(result);
        })).subscribe(value -> {
                          Result<DeviceState> result = (Result<DeviceState>) value;
                          dismissLoading();
                          if (result.getCode() == 0) {
                              // The device class is chosen from the length of the state data.
                              BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(result.getData().getLength(), null);
                              // The name holds the IP address that queryMeshConfig later uses as its
                              // UDP target.
                              baseDeviceInfo.setName(module.getIpAddress());
                              baseDeviceInfo.setDeviceId(module.getMacAddress());
                              baseDeviceInfo.setGroup(result.getData().getMode());
                              baseDeviceInfo.setModuleType(module.getModuleId());
                              baseDeviceInfo.setState(result.getData());
                              // The firmware version is stored as the remark; it is empty when the
                              // module came through the unknown-model branch.
                              baseDeviceInfo.setRemark(firmwareVer);

                              ServiceLocator.getService(CloudBindService.class).getBindModel(baseDeviceInfo.getProductType(),
                                      new DeviceBindCallback(this, baseDeviceInfo, fromSSID, MAC_ID, firmwareVer));


                          } else {
                              showAlert(getString(R.string.obtain_device_info_failed),
                                  NetworkUtils.isVpnUsed() ? getString(R.string.setup_load_info_fail_VPN) : getString(R.string.obtain_device_error_info));
                          }
                      },

                throwable -> {
                    dismissLoading();
                    // Unlike the other queries, an exception here shows its own message and closes
                    // the screen once the dialog is answered.
                    showConfirmAlert("", throwable.getMessage(), isConfirmed -> finish());
                });
    }


    @SuppressWarnings("unchecked")
    private void loadModuleData(Module module, String ip, String fromSSID) {
        this.showLoading();
        this.subscription = RxSchedulers.applySchedulers(Observable.create(emitter -> {

            // A module type with version 12 or higher uses readModuleInfo; lower versions, for
            // example 11, use readModuleInfoLegacy.
            Result<RouterConfigBuilder.ModuleInfo> result = (BaseModuleType.forName(module.getModuleId()).version >= 12) ? RouterConfigBuilder.readModuleInfo(ip) : RouterConfigBuilder.readModuleInfoLegacy(ip);
            emitter.onNext(result);
        })).subscribe(value -> {
                  Result<RouterConfigBuilder.ModuleInfo> result = (Result<RouterConfigBuilder.ModuleInfo>) value;
                  dismissLoading();
                  if (result.getCode() == 0) {
                      queryModuleDetail(module, fromSSID, result.getData().macId, result.getData().firmwareVer);
                  } else {
                      showAlert(getString(R.string.obtain_device_info_failed), getString(R.string.obtain_device_error_info));
                  }
              },

                throwable -> {
                    dismissLoading();
                    showAlert(getString(R.string.obtain_device_info_failed), getString(R.string.obtain_device_error_info));
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_setting_device);

        // Registering the settings launcher here keeps to the AndroidX rule that
        // registerForActivityResult is called before the activity is started.
        bindViews();

        // These extras are only read later, when goRouterSetup forwards them; a missing extra
        // stays null.
        this.server = this.getIntent().getStringExtra("server");
        this.serverOld = this.getIntent().getStringExtra("serverOld");
        this.deviceTypeData = this.getIntent().getStringExtra("deviceTypeData");
    }

    private void bindViews() {
        final ImageButton btn_close = findViewById(R.id.img_btn_close);
        btn_close.setOnClickListener((view) -> onCloseClick(view));

        final Button btn_wifi_setting = findViewById(R.id.btn_wifi_setting);
        final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> onWifiSettingsResult(result));
        btn_wifi_setting.setOnClickListener((view) -> openWifiSettings(settingsLauncher, view));

        final TextView tv_resetDevice = findViewById(R.id.tv_reset_device);
        tv_resetDevice.setOnClickListener((view) -> onResetHelpClick(view));
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a pending query from delivering results to a destroyed screen.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        super.onDestroy();
    }


}

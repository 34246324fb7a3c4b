/*
 * Connects the Flutter app to a Telink Bluetooth mesh, acting at once as Flutter plugin,
 * LightService, send-command handler and MeshDevicesManagerHostApi. Attaching to an engine
 * registers the channels, installs the Bluetooth callback, creates the LightAdapter and starts
 * this service. start stores the network and logs in with auto-connect, and updateDeviceAndGroups
 * supplies the device list used to match responses. handleCommand sends raw mesh commands once
 * logged in. Adapter notifications and status changes are posted to the app handler and forwarded
 * to Flutter, and ota runs at most one OtaTask at a time, reporting its progress.
 */
package com.welrerio.magichome2.server.devicemanager.pvt_mesh;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import androidx.annotation.Keep;

import bytes.HexUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.LightAdapter;
import com.telink.bluetooth.light.LightController;
import com.telink.bluetooth.light.LightPeripheral;
import com.telink.bluetooth.light.LightService;
import com.telink.bluetooth.light.Opcode;
import com.telink.bluetooth.light.Parameters;
import com.welrerio.magichome2.server.devicemanager.CommandHandler;
import com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean.LeBluetoothSubstitute;
import com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean.MeshNetworkStateResponse;
import com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean.PvtMeshDeviceInfo;
import com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean.PvtMeshGroupInfo;
import com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean.PvtMeshNetwork;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.MagicHome2SendCommand;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import app.network.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Keep
public class PvtMeshDeviceManager extends LightService implements CommandHandler, FlutterPlugin, service.CommandHandler, MeshDevicesManagerMessages.MeshDevicesManagerHostApi {
    private static final String TAG = "PvtMeshDeviceManager";
    /**
     * TLKメッシュの論理ネットワークの概要情報
     */
    private PvtMeshNetwork currentNetworkInfo;
    /**
     * 最後に接続されたデバイスのエンティティ
     */
    private PvtMeshDeviceInfo currentConnectDevice;
    /**
     * 機器リスト
     */
    private List<PvtMeshDeviceInfo> deviceInfos = new ArrayList<>();
    /**
     * グループのリスト
     */
    private List<PvtMeshGroupInfo> groupInfos = new ArrayList<>();
    /**
     * flutterと連絡して
     */
    private MeshDevicesManagerMessages.MeshDevicesManagerFlutterApi devicesManagerFlutterApi;
    /**
     * OTAタスク
     */
    private OtaTask otaTask;
    /**
     * Saved on attach. startNetworkConnect and ota read the application context from it, so both
     * need onAttachedToEngine to have run first.
     */
    private FlutterPluginBinding binding;
    /**
     * MACアドレスをflutter側の形式に変換する（先頭2バイトを詰め、末尾2バイトをFFにする）
     */
    private String androidToFlutterMac(String androidMac) {
        byte[] macBytes = HexUtil.hexToBytes(androidMac.replace(":", ""));
        // Shifts bytes 2..5 down to 0..3, then overwrites the last two. For "AA:BB:CC:DD:EE:FF"
        // the bytes AA BB CC DD EE FF become CC DD EE FF EE FF, then CC DD EE FF FF FF. An input
        // shorter than six bytes fails at index 4 or 5.
        for (int i = 2; i < macBytes.length; i++) {
            macBytes[i - 2] = macBytes[i];
        }
        macBytes[4] = (byte) 0xff;
        macBytes[5] = (byte) 0xff;
        return HexUtil.bytesToHex(macBytes);
    }

    /**
     * Moves the first four bytes up by two, with arraycopy handling the overlap as if through a
     * temporary copy, then sets the first two bytes to FF. For example, CC DD EE FF FF FF becomes
     * FF FF CC DD EE FF. The input must decode to at least six bytes.
     */
    private String flutterToAndroidMac(String flutterMac) {
        byte[] macBytes = HexUtil.hexToBytes(flutterMac);
        System.arraycopy(macBytes, 0, macBytes, 2, 4);
        macBytes[0] = (byte) 0xff;
        macBytes[1] = (byte)0xff;
        return HexUtil.bytesToHex(macBytes);
    }

    /**
     * デバイスの状態更新をflutterへ通知する
     */
    private void notifyDeviceUpdate(byte[] data) {
        // Without a current network there is no mesh id to report, so the update is dropped.
        if (currentNetworkInfo == null) return;
        ControlMessages.DeviceStateUpdateAgreementBean updateAgreementBean = new ControlMessages.DeviceStateUpdateAgreementBean();
        ControlMessages.DeviceAgreementBean agreementBean = new ControlMessages.DeviceAgreementBean();
        // The state is reported under the mesh id of the whole network, used as the device id, not
        // under a single device.
        agreementBean.setId(currentNetworkInfo.getMeshId() + "");
        List<String> channels = new ArrayList<>();
        channels.add(CommunicationChannels.TLK_MESH.name());
        agreementBean.setLocalCommunicationChannels(channels);
        agreementBean.setStateData(data);
        List<String> devices = new ArrayList<>();
        devices.add(JsonHelper.getInstance().toJson(agreementBean));
        updateAgreementBean.setDevices(devices);
        MagicHome2SendCommand.getInstance().getNotifyApi().onDeviceUpdate(updateAgreementBean, response -> {

        });
    }

    /**
     * meshアドレスが一致するデバイスの応答をflutterへ通知する
     */
    private void onDeviceResponse(int meshAddress, int opcode, byte[] data) {
        // Linear search over the list last supplied by updateDeviceAndGroups. Only the first match
        // is reported, and an address with no match sends nothing.
        for (PvtMeshDeviceInfo device : deviceInfos) {
            if (device.getMeshAddress() == meshAddress) {
                ControlMessages.DeviceResponseAgreementBean responseAgreementBean = new ControlMessages.DeviceResponseAgreementBean();
                Map<String, Object> responseMap = new HashMap<>();
                // Puts the opcode in front of the payload, the reverse of the split in
                // handleCommand. Opcode 0xDB with data 01 02 gives the bytes DB 01 02 before hex
                // encoding; only the low byte of the opcode is kept.
                byte[] realData = new byte[data.length + 1];
                realData[0] = (byte) opcode;
                System.arraycopy(data, 0, realData, 1, data.length);
                responseMap.put("hex", HexUtil.bytesToHex(realData));
                responseAgreementBean.setResponseData(responseMap);
                responseAgreementBean.setCommunicationChannel(CommunicationChannels.BLE.name());
                responseAgreementBean.setDevId(device.getId() + "");
                MagicHome2SendCommand.getInstance().getNotifyApi().onReceiveDeviceResponse(responseAgreementBean, response -> {

                });
                break;
            }
        }

    }

    /**
     * meshに接続する
     */
    private void startNetworkConnect() {
        // With no adapter nothing is started, yet isStart is still set below.
        if (getAdapter() != null) {
            getAdapter().start(binding.getApplicationContext());
            if (currentNetworkInfo != null) {
                //自動接続の設定
                LeAutoConnectParameters config = Parameters.createAutoConnectParameters();
                // Login uses the network's mesh name and password, turns notifications on after
                // connecting and gives up an attempt after 15 seconds.
                config.setMeshName(currentNetworkInfo.getMeshName());
                config.setPassword(currentNetworkInfo.getMeshPassword());
                config.autoEnableNotification(true);
                config.setTimeoutSeconds(15);
                autoConnect(config);
                //通知の自動更新の設定
                LeRefreshNotifyParameters notifyConfig = Parameters.createRefreshNotifyParameters();
                // Notify refresh is configured with a repeat count of 2 and an interval value of
                // 2000, passed to the library as is.
                notifyConfig.setRefreshRepeatCount(2);
                notifyConfig.setRefreshInterval(2000);
                autoRefreshNotify(notifyConfig);
            }
        }
        // start and stop check this flag to decide whether an existing connection must be torn
        // down first.
        isStart = true;
    }

    /**
     * True from startNetworkConnect until the next disconnectNetwork.
     */
    private boolean isStart = false;

    @Override
    public boolean enableHandleCommand(ControlMessages.CommInfo cmd) {
        // A command belongs to this handler only when its control id equals the current mesh id as
        // a string. With no network the id is compared with null, which gives no match.
        return cmd.getControlId().equals(currentNetworkInfo == null ? null : currentNetworkInfo.getMeshId() + "");
    }

    @Override
    public void getMeshNetworkState(MeshDevicesManagerMessages.MeshRequest request, MeshDevicesManagerMessages.MeshResultCallback<MeshDevicesManagerMessages.MeshResponse> result) {
        MeshDevicesManagerMessages.MeshResponse response = new MeshDevicesManagerMessages.MeshResponse();
        try {
            // A null adapter throws here and is reported as code -1 like any other failure. On
            // success, data is the JSON of the network, the login flag and the connected device
            // id.
            MeshNetworkStateResponse stateResponse = new MeshNetworkStateResponse(currentNetworkInfo, getAdapter().isLogin(), currentConnectDevice == null ? null : currentConnectDevice.getId());
            response.setData(JsonHelper.getInstance().toJson(stateResponse));
            response.setCode(0L);
        } catch (Exception e) {
            response.setCode(-1L);
            response.setMsg(e.getMessage());
        }
        result.success(response);
    }

    @Override
    public void handleCommand(ControlMessages.CommInfo commInfo, ControlMessages.Result<ControlMessages.PushCommandResult> callback) {
        ControlMessages.PushCommandResult result = new ControlMessages.PushCommandResult();
        // Commands are rejected up front until the mesh login has completed; a null callback means
        // nothing is reported.
        if (!getAdapter().isLogin()) {
            if (callback != null) {
                result.setResultCode(-1L);
                result.setMsg("Mesh not login!");
                callback.success(result);
            }
            return;
        }
        try {
            // Parsed as a double first, so a number that arrived as a decimal string such as "5.0"
            // still yields address 5.
            int meshAddress = (int) Double.parseDouble(commInfo.getCmd().get("meshAddress").toString());
            byte[] send = HexUtil.hexToBytes(commInfo.getCmd().get("hex").toString());
            // The first hex byte is the opcode and the rest the payload, so "DB0102" sends opcode
            // 0xDB with data 01 02. An empty hex gives a length of -1 and throws, which is
            // reported as code -1.
            byte[] data = new byte[send.length - 1];
            System.arraycopy(send, 1, data, 0, send.length - 1);
            sendCommandNoResponseImmediate(send[0], meshAddress, data);
            result.setResultCode(0L);
        } catch (Exception e) {
            result.setResultCode(-1L);
            result.setMsg(e.getMessage());
        }
        if (callback != null) {
            callback.success(result);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Stored before anything that may reach startNetworkConnect or ota.
        this.binding = binding;
        MeshDevicesManagerMessages.MeshDevicesManagerHostApi.setUp(binding.getBinaryMessenger(), this);
        devicesManagerFlutterApi = new MeshDevicesManagerMessages.MeshDevicesManagerFlutterApi(binding.getBinaryMessenger());
        MagicHome2SendCommand.getInstance().addCommandHandler(this);
        // LeBluetooth gets its callback before the adapter is created and before the service is
        // started.
        LeBluetooth.setCallback(new LeBluetoothSubstitute(binding.getApplicationContext(), getDisBoardServer()));
        // An adapter that survived an earlier attach is reused.
        if (mAdapter == null) {
            mAdapter = new LightAdapter();
        }
        Intent intent = new Intent(binding.getApplicationContext(), PvtMeshDeviceManager.class);
        // Starts this class as an Android service through the application context;
        // onDetachedFromEngine stops it with a matching Intent.
        binding.getApplicationContext().startService(intent);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Teardown order: stop any running OTA, drop the mesh connection and stop the adapter. The
        // service is stopped and unregistered from the command pipeline only after that.
        if (otaTask != null) {
            otaTask.stop();
        }
        disconnectNetwork();

        if (mAdapter != null) {
            mAdapter.stop();
        }
        Intent intent = new Intent(binding.getApplicationContext(), PvtMeshDeviceManager.class);
        binding.getApplicationContext().stopService(intent);
        unRegisterService(PvtMeshDeviceManager.class);
        MagicHome2SendCommand.getInstance().removeCommandHandler(this);
    }

    /**
     * 通知を受けてflutterへ転送する
     */
    @Override
    public void onNotify(LightPeripheral controller, int type, int opcode, int address, byte[] data) {
        // Posted to the app handler, so processing runs there rather than on the thread that
        // delivered the notification.
        App.getHandler().post(() -> {
            // The opcode is compared as a byte. The state-update opcode becomes a network-wide
            // state notification, and any other opcode becomes a per-device response matched by
            // mesh address.
            if ((byte) opcode == Opcode.BLE_GATT_OP_CTRL_DC.getValue()) {
                notifyDeviceUpdate(data);
            } else {
                onDeviceResponse(address, opcode, data);
            }
        });
    }

    /**
     * meshの接続状態の変化をflutterへ通知する
     */
    @Override
    public void onStatusChanged(LightController controller, int updateMode, int oneSelfMeshId, int status) {
        // Only statuses 3, 4 and 30 are forwarded to Flutter; any other status is ignored.
        if (status == 3 || status == 4 || status == 30) {
            if (status == 3) {
                // For status 3, the connected light's MAC with colons removed is matched
                // case-insensitively against the device list to record the current device. With no
                // match, the previous value stays.
                for (PvtMeshDeviceInfo deviceInfo : deviceInfos) {
                    if (deviceInfo.getMac().equalsIgnoreCase(controller.getCurrentLight().getMacAddress().replaceAll(":", ""))) {
                        currentConnectDevice = deviceInfo;
                        break;
                    }
                }
            }
            MeshDevicesManagerMessages.MeshRequest stateRequest = new MeshDevicesManagerMessages.MeshRequest();
            HashMap<Object, Object> stateRequestParam = new HashMap<>();
            stateRequestParam.put("newStatus", status);
            stateRequest.setParams(stateRequestParam);
            // The payload carries only the numeric status under "newStatus", and the reply from
            // Flutter is ignored.
            App.getHandler().post(() -> devicesManagerFlutterApi.onMeshNetworkStateChange(stateRequest, response -> {

            }));
        }
    }

    /**
     * OTAを開始する
     */
    @Override
    public void ota(MeshDevicesManagerMessages.MeshRequest request, MeshDevicesManagerMessages.MeshResultCallback<MeshDevicesManagerMessages.MeshResponse> result) {
        MeshDevicesManagerMessages.MeshResponse response = new MeshDevicesManagerMessages.MeshResponse();
        // Only one OTA runs at a time; a second request while otaTask is set is answered with code
        // -10.
        if (otaTask != null) {
            response.setCode(-10L);
            response.setMsg("A task already exists!");
            result.success(response);
            return;
        }

        Map<Object, Object> param = request.getParams();
        // Defaults are a scan timeout of 10000 and 3 reconnects. Values go through
        // Integer.parseInt on their string form, so "5.0" throws NumberFormatException. That
        // exception is not caught here but by the channel handler, which replies with an error
        // entry.
        int scanTimeOut = param.get("scanTimeOut") == null ? 10000 : Integer.parseInt(param.get("scanTimeOut").toString());
        int reConnectCount = param.get("reConnectCount") == null ? 3 : Integer.parseInt(param.get("reConnectCount").toString());
        String mac = param.get("mac") == null ? null : param.get("mac").toString();
        String meshKey = param.get("meshKey") == null ? null : param.get("meshKey").toString();
        String meshPassword = param.get("meshPassword") == null ? null : param.get("meshPassword").toString();
        String otaFilePath = param.get("otaFilePath") == null ? null : param.get("otaFilePath").toString();

        // If any of the four required values is missing, the answer is code -11.
        if (mac == null || meshKey == null || meshPassword == null || otaFilePath == null) {
            response.setCode(-11L);
            response.setMsg("arguments mac miss!");
            result.success(response);
            return;
        }
        // The mac string is decoded to raw bytes, and getRemoteDevice throws unless it decodes to
        // exactly six.
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HexUtil.hexToBytes(mac));
        OtaTask.OtaOptions otaOptions = new OtaTask.OtaOptions(bluetoothDevice, meshKey, meshPassword, otaFilePath, binding.getApplicationContext());
        otaOptions.setScanTimeout(scanTimeOut);
        otaOptions.setMaxReconnectCount(reConnectCount);
        otaOptions.setListener(new OtaTask.OtaListener() {
            // Each OTA event goes to Flutter as a map of state, progress, msg and the target mac.
            private void notifyFlutter(String mac, int code, int progress, String msg) {
                Map<Object, Object> messageParam = new HashMap<>();
                messageParam.put("state", code);
                messageParam.put("progress", progress);
                messageParam.put("msg", msg);
                messageParam.put("mac", mac);
                MeshDevicesManagerMessages.MeshRequest messageRequest = new MeshDevicesManagerMessages.MeshRequest();
                messageRequest.setParams(messageParam);
                devicesManagerFlutterApi.onReceiveOtaMessage(messageRequest, response -> {

                });
            }

            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onSuccess() {
                // Checking otaTask drops events that arrive after the task was stopped and
                // cleared. Success and failure each end with a FINISH message after their own
                // code. For example, error 7 sends state -1 with msg "7", then state 10.
                if (otaTask != null) {
                    otaTask.stop();
                    otaTask = null;
                    notifyFlutter(mac, OTA_CODE_SUCCESS, 0, null);
                    notifyFlutter(mac, OTA_CODE_FINISH, 0, null);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (otaTask != null) {
                    otaTask.stop();
                    otaTask = null;
                    notifyFlutter(mac, OTA_CODE_FAILED, 0, errorCode + "");
                    notifyFlutter(mac, OTA_CODE_FINISH, 0, null);
                }
            }

            @Override
            public void onProgress(int progress) {
                // Progress is sent with state 5, and only while the task is still registered.
                if (otaTask != null) {
                    notifyFlutter(mac, OTA_CODE_EXECUTING, progress, null);
                }
            }
        });
        otaTask = new OtaTask(otaOptions);
        // A task that fails to start is stopped and cleared, so the -10 check does not block later
        // requests, and code -12 is returned.
        if (otaTask.start()) {
            response.setCode(0L);
        } else {
            otaTask.stop();
            otaTask = null;
            response.setCode(-12L);
        }
        result.success(response);
    }

    /**
     * State values sent to Flutter in OTA messages.
     */
    private static final int OTA_CODE_FAILED = -1;
    private static final int OTA_CODE_SUCCESS = 100;
    private static final int OTA_CODE_EXECUTING = 5;
    private static final int OTA_CODE_FINISH = 10;

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // Adding the plugin to the engine makes the engine call onAttachedToEngine on this
        // instance.
        flutterEngine.getPlugins().add(this);
    }

    @Override
    public void start(MeshDevicesManagerMessages.MeshRequest request, MeshDevicesManagerMessages.MeshResultCallback<MeshDevicesManagerMessages.MeshResponse> result) {
        MeshDevicesManagerMessages.MeshResponse response = new MeshDevicesManagerMessages.MeshResponse();
        try {
            // A missing "meshNetwork" entry throws NullPointerException and is reported as code
            // -1.
            String meshNetworkStr = request.getParams().get("meshNetwork").toString();
            PvtMeshNetwork newMeshNetwork = JsonHelper.getInstance().parse(meshNetworkStr, PvtMeshNetwork.class);
            // Equality here is whatever PvtMeshNetwork.equals defines; a network counted as equal
            // skips the reconnect.
            if (isStart && Objects.equals(newMeshNetwork, currentNetworkInfo)) {
                // 同じネットワークで接続済みなので成功として応答する
                response.setCode(0L);
                result.success(response);
                return;
            }
            // The new network is stored before reconnecting so that startNetworkConnect logs in
            // with it. While started, the old connection is torn down first.
            this.currentNetworkInfo = newMeshNetwork;
            if (isStart) {
                disconnectNetwork();
            }
            startNetworkConnect();
            response.setCode(0L);
        } catch (Exception e) {
            response.setCode(-1L);
            response.setMsg(e.getMessage());
        }
        result.success(response);
    }

    @Override
    public void stop(MeshDevicesManagerMessages.MeshRequest request, MeshDevicesManagerMessages.MeshResultCallback<MeshDevicesManagerMessages.MeshResponse> result) {
        // Disconnects first, then clears the network. After that, enableHandleCommand accepts no
        // command and notifyDeviceUpdate drops updates.
        disconnectNetwork();
        currentNetworkInfo = null;
        MeshDevicesManagerMessages.MeshResponse response = new MeshDevicesManagerMessages.MeshResponse();
        response.setCode(0L);
        result.success(response);
    }

    /**
     * meshから切断する
     */
    private void disconnectNetwork() {
        // Stops both the adapter and LeBluetooth; isStart is cleared even when there is no
        // adapter.
        if (getAdapter() != null) {
            getAdapter().stop();
            LeBluetooth.getInstance().stop();
        }
        isStart = false;
    }

    @Override
    public void updateDeviceAndGroups(MeshDevicesManagerMessages.MeshRequest request, MeshDevicesManagerMessages.MeshResultCallback<MeshDevicesManagerMessages.MeshResponse> result) {
        MeshDevicesManagerMessages.MeshResponse response = new MeshDevicesManagerMessages.MeshResponse();
        try {
            // Devices are parsed before the list is cleared, so a parse failure keeps the old
            // list. Groups are handled the same way afterwards, so a failure there leaves the new
            // devices with the old groups.
            String pvtDevicesStr = request.getParams().get("devices").toString();
            List<PvtMeshDeviceInfo> pvtDevices = JsonHelper.getInstance().parseList(pvtDevicesStr, PvtMeshDeviceInfo.class);
            deviceInfos.clear();
            deviceInfos.addAll(pvtDevices);

            String pvtGroupStr = request.getParams().get("groups").toString();
            List<PvtMeshGroupInfo> pvtGroups = JsonHelper.getInstance().parseList(pvtGroupStr, PvtMeshGroupInfo.class);
            groupInfos.clear();
            groupInfos.addAll(pvtGroups);
            response.setCode(0L);
        } catch (Exception e) {
            e.printStackTrace();
            response.setCode(-1L);
            response.setMsg(e.getMessage());
        }
        result.success(response);
    }

    @Override
    public void updateNotification(MeshDevicesManagerMessages.MeshRequest request, MeshDevicesManagerMessages.MeshResultCallback<MeshDevicesManagerMessages.MeshResponse> result) {
        MeshDevicesManagerMessages.MeshResponse response = new MeshDevicesManagerMessages.MeshResponse();
        // A null adapter throws here. The exception reaches the channel handler, which replies
        // with an error entry instead of a response.
        if (getAdapter().isLogin()) {
            // The parameters from createRefreshNotifyParameters() are passed on without the repeat
            // count and interval that startNetworkConnect sets.
            LeRefreshNotifyParameters notifyConfig = Parameters.createRefreshNotifyParameters();
            getAdapter().enableAutoRefreshNotify(notifyConfig);
            response.setCode(0L);
        } else {
            response.setCode(-1L);
            response.setMsg("mesh not login");
        }
        result.success(response);
    }
}

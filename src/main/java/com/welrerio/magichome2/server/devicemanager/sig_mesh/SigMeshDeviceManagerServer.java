/*
 * Bridges a Bluetooth SIG mesh layer to Flutter: it keeps a proxy connection alive, forwards mesh
 * messages upward and sends Flutter commands down as vendor messages. start registers the mesh
 * message receiver and, if not already connected, adds scanProxy to the scan dispatcher. The first
 * usable advertisement triggers connectScanDevices, which tries candidates strongest first and
 * rescans when all fail. A disconnect broadcast for the held proxy rescans while isStart is true.
 * The shared flags isStart and isDeviceConnecting, the candidate map and the handler thread tie
 * these paths together. ota separately scans for one MAC with a 15 second timeout and flashes
 * firmware on a background thread.
 */
package com.welrerio.magichome2.server.devicemanager.sig_mesh;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.os.HandlerCompat;

import bytes.HexUtil;

import app.network.JsonHelper;

import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.handler.zghb.OTACallback;
import com.welrerio.hagallbjarkan.handler.zghb.OTAException;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceHandler;
import com.welrerio.magichome2.server.devicemanager.CommandHandler;
import com.welrerio.magichome2.server.devicemanager.sig_mesh.MeshDevicesManagerPigeon.MeshDevicesManagerFlutterApi;
import com.welrerio.magichome2.server.devicemanager.sig_mesh.MeshDevicesManagerPigeon.MeshDevicesManagerHostApi;
import com.welrerio.magichome2.server.devicemanager.sig_mesh.MeshDevicesManagerPigeon.MeshRequest;
import com.welrerio.magichome2.server.devicemanager.sig_mesh.MeshDevicesManagerPigeon.MeshResponse;
import com.welrerio.magichome2.sigmesh.ZGSigMeshApi;
import com.welrerio.wifi.MagicHome2SendCommand;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import androidx.arch.core.util.Function;


import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.transport.AccessMessage;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.VendorModelMessageStatus;

@Keep
public class SigMeshDeviceManagerServer implements CommandHandler, FlutterPlugin, MeshDevicesManagerHostApi, service.CommandHandler {
    private static final String TAG = "SigMeshDeviceManagerSer";

    /**
     * Sent to Flutter as the "newStatus" value of onNetworkStateChange: 3 when a proxy link is up,
     * 4 when the held proxy drops.
     */
    private static final int STATUS_CONNECT = 3;
    private static final int STATUS_DISCONNECT = 4;
    /**
     * 是否开始
     */
    private boolean isStart = false;
    /**
     * Assigned in onAttachedToEngine; notifyNetworkStateChange and the OTA status path dereference
     * it, so the plugin must be attached before start or ota.
     */
    private MeshDevicesManagerFlutterApi flutterApi;
    /**
     * 是否正在连接设备
     */
    private boolean isDeviceConnecting = false;

    /**
     * Proxy candidates from the current scan, keyed by device address in arrival order. The map is
     * cleared on a successful connect, on each new scan and on stop; a failed candidate is removed
     * on its own.
     */
    private final Map<String, ZGSigMeshApi.ExtendedBluetoothDevice> scanDevices = new LinkedHashMap<>();
    /**
     * Bound to the looper of the constructing thread; scan callbacks from other threads, retries,
     * OTA status and the OTA timeout all run on it.
     */
    final Handler handler = HandlerCompat.createAsync(Looper.myLooper());

    Context appContext;

    /**
     * Only a disconnect of the proxy held in connectDevice matters; disconnects of other addresses
     * and other event types are ignored.
     */
    private final BroadcastReceiver deviceConnectStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"BLUETOOTH_MANAGER_EVENT_ACTION".equals(intent.getAction())) return;
            String type = intent.getStringExtra("type");
            if ("BLUETOOTH_TYPE_DISCONNECTED".equals(type)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_NAME);
                // connectDevice is cleared before notifying, so a getMeshNetworkState call made in
                // response already reports no mac.
                if (connectDevice != null && connectDevice.getDeviceAddress().equals(device.getAddress())) {
                    connectDevice = null;
                    notifyNetworkStateChange(STATUS_DISCONNECT);
                    // 连接断开，尝试重连
                    if (isStart) reConnectProxy();
                }
            }
        }
    };
    /**
     * The proxy currently linked: set by a successful connect, cleared by the disconnect
     * broadcast, and read by getMeshNetworkState to report its MAC.
     */
    private ZGSigMeshApi.ExtendedBluetoothDevice connectDevice;
    /**
     * Picks the candidate with the highest RSSI and connects to it. Example: A at -70 dBm and B at
     * -55 dBm gives B, since -55 > -70; because the test is strict, a tie keeps the earlier entry.
     * An empty map does nothing.
     */
    private void connectScanDevices() {
        if (scanDevices.isEmpty()) {
            return;
        }
        Map.Entry<String, ZGSigMeshApi.ExtendedBluetoothDevice> rssiMaxDevice = null;
        for (Map.Entry<String, ZGSigMeshApi.ExtendedBluetoothDevice> item : scanDevices.entrySet()) {
            if (rssiMaxDevice == null
                    || item.getValue().getScanResult().getRssi() > rssiMaxDevice.getValue().getScanResult().getRssi())
                rssiMaxDevice = item;
        }
        if (rssiMaxDevice != null) {
            // While this flag is true, startFindProxyNodeAndConnect returns early, so a rescan
            // cannot clear the candidates during an attempt.
            isDeviceConnecting = true;
            // Removal is posted, so scan results that arrive before it runs can still add
            // candidates; they serve only as fallbacks.
            handler.post(() -> getDisBoardServer().removeHandler(scanProxy));
            // Effectively-final copy of the chosen entry, needed for capture by the callback.
            Map.Entry<String, ZGSigMeshApi.ExtendedBluetoothDevice> target = rssiMaxDevice;
            ZGSigMeshApi.getInstance().connectDevice(rssiMaxDevice.getValue(), result -> {
                isDeviceConnecting = false;
                if (result) {
                    connectDevice = target.getValue();
                    // 已停止时断开连接
                    if (!isStart) {
                        // A stop during the attempt leaves isStart false, so the new link is
                        // dropped at once while still being recorded and reported.
                        ZGSigMeshApi.getInstance().disconnect();
                    }
                    scanDevices.clear();
                    notifyNetworkStateChange(STATUS_CONNECT);
                } else {
                    // The failed candidate is dropped and the next strongest is tried after 250
                    // ms; once none remain, a new scan starts only while started.
                    scanDevices.remove(target.getKey());
                    if (!scanDevices.isEmpty()) {
                        handler.postDelayed(() -> connectScanDevices(), 250);
                    } else {
                        if (isStart) startFindProxyNodeAndConnect();
                    }
                }
                return null;
            });
        }
    }

    /**
     * Forwards a non-state vendor status to Flutter as hex plus source address. The hex is three
     * opcode bytes followed by the parameters, and the two bytes after the first are swapped.
     * Example: an access PDU starting C1 11 02 with parameter AB becomes "C10211AB". This matches
     * the order handleCommand parses.
     */
    private void notifyDeviceResponse(MeshMessage message) {
        MeshNetwork network = ZGSigMeshApi.getInstance().getMeshNetwork();
        // Without a loaded network or a provisioner address, nothing is sent.
        if (network == null || network.getProvisionerAddress() == null) return;
        try {
            if (!(message instanceof VendorModelMessageStatus)) return;
            VendorModelMessageStatus vendorStatus = (VendorModelMessageStatus) message;
            AccessMessage msg = (AccessMessage) vendorStatus.getMessage();
            ControlMessages.DeviceResponseAgreementBean deviceResponseAgreementBean = new ControlMessages.DeviceResponseAgreementBean();
            Map<String, Object> map = new HashMap<>();

            byte[] hexMsg = new byte[msg.getParameters().length + 3];
            hexMsg[0] = msg.getAccessPdu()[0];
            hexMsg[1] = msg.getAccessPdu()[2];
            hexMsg[2] = msg.getAccessPdu()[1];
            System.arraycopy(vendorStatus.getParameters(), 0, hexMsg, 3, vendorStatus.getParameters().length);

            map.put("hex", HexUtil.bytesToHex(hexMsg));
            map.put("src", msg.getSrc());
            deviceResponseAgreementBean.setResponseData(map);
            deviceResponseAgreementBean.setCommunicationChannel(CommunicationChannels.SIG_MESH.name());
            // The device id is the mesh UUID, so the network identifies the response and the "src"
            // entry identifies the node.
            deviceResponseAgreementBean.setDevId("" + network.getMeshUUID());
            MagicHome2SendCommand.getInstance().getNotifyApi().onReceiveDeviceResponse(deviceResponseAgreementBean, unused -> {
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one device whose id is the mesh UUID and whose state data is the raw status
     * parameters, serialized to a JSON string inside the devices list.
     */
    private void notifyDeviceStatesUpdate(VendorModelMessageStatus statusMessage) {
        MeshNetwork network = ZGSigMeshApi.getInstance().getMeshNetwork();
        if (network == null) return;
        ControlMessages.DeviceStateUpdateAgreementBean stateUpdateAgreementBean = new ControlMessages.DeviceStateUpdateAgreementBean();
        ControlMessages.DeviceAgreementBean deviceAgreementBean = new ControlMessages.DeviceAgreementBean();
        deviceAgreementBean.setId(network.getMeshUUID());
        List<String> localCommunicationChannels = new ArrayList<>();
        localCommunicationChannels.add(CommunicationChannels.SIG_MESH.name());
        deviceAgreementBean.setLocalCommunicationChannels(localCommunicationChannels);
        deviceAgreementBean.setStateData(statusMessage.getParameters());

        List<String> datas = new ArrayList<>();
        datas.add(JsonHelper.getInstance().toJson(deviceAgreementBean));
        stateUpdateAgreementBean.setDevices(datas);
        MagicHome2SendCommand.getInstance().getNotifyApi().onDeviceUpdate(stateUpdateAgreementBean, unused -> {
        });
    }

    /**
     * Only the "newStatus" parameter is sent and the Flutter reply is ignored.
     */
    private void notifyNetworkStateChange(int newState) {
        // 触发状态更新事件
        MeshRequest request = new MeshRequest();
        Map<Object, Object> params = new HashMap<>();
        params.put("newStatus", newState);
        request.setParams(params);
        flutterApi.onNetworkStateChange(request, unused -> {
        });
    }

    /**
     * Reconnecting is a full rescan; the previous candidates are discarded.
     */
    private void reConnectProxy() {
        startFindProxyNodeAndConnect();
    }

    /**
     * A single instance, so each addHandler and removeHandler call refers to the same
     * registration.
     */
    private final SigMeshDeviceManagerServer.ScanProxy scanProxy = new SigMeshDeviceManagerServer.ScanProxy();

    private class ScanProxy extends BaseHandler {
        /**
         * Keeps only results that ZGSigMeshApi maps to a mesh proxy device and ignores addresses
         * it already holds. Only the entry that makes the map size 1 starts a connection; later
         * entries wait as fallbacks.
         */
        private void onScanResult(ScanResult result) {
            ZGSigMeshApi.ExtendedBluetoothDevice extendedBluetoothDevice = ZGSigMeshApi.getInstance().getMeshDeviceForNode(result, null);
            if (extendedBluetoothDevice != null) {
                String macAddress = extendedBluetoothDevice.getDeviceAddress();
                if (!scanDevices.containsKey(macAddress)) {
                    scanDevices.put(macAddress, extendedBluetoothDevice);
                    if (scanDevices.size() == 1) {
                        connectScanDevices();
                    }
                }
            }
        }

        @Override
        public boolean onFilter(byte[] scanRecord, ScanResult result) {
            // Results arriving off the main thread are posted to handler, so scanDevices is
            // touched from one thread; false is returned for every result.
            Runnable runnable = () -> scanProxy.onScanResult(result);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(runnable);
            } else {
                runnable.run();
            }
            return false;
        }
    }
    /**
     * Does nothing during a connect attempt. Otherwise it clears candidates and joins the scan
     * dispatcher. It unregisters the disconnect receiver before registering it, so repeated
     * rescans keep one registration.
     */
    private void startFindProxyNodeAndConnect() {
        if (isDeviceConnecting) return;
        scanDevices.clear();
        getDisBoardServer().addHandler(scanProxy);
        ZGSigMeshApi.getInstance().unregisterReceiver(deviceConnectStateReceiver);
        ZGSigMeshApi.getInstance().registerReceiver(deviceConnectStateReceiver, new IntentFilter("BLUETOOTH_MANAGER_EVENT_ACTION"));
    }

    /**
     * Set once by start and never reset, so the mesh message receiver is registered at most once
     * per object.
     */
    private boolean registerMeshMessage = false;
    private void registerMeshMessageReceiver() {
        ZGSigMeshApi.getInstance().registerReceiver(meshMessageReceiver, new IntentFilter("MESH_MESSAGE_ACTION"));
    }

    /**
     * The broadcast carries only the source address; the message itself is fetched from
     * ZGSigMeshApi by that address. A missing address defaults to -1 and is ignored, as is a null
     * message. State messages become device updates and all others become responses.
     */
    private final BroadcastReceiver meshMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if (!"MESH_MESSAGE_TYPE_RECEIVED".equals(type)) return;
            int srcAddr = intent.getIntExtra("address", -1);
            if (srcAddr < 0) return;
            MeshMessage meshMessage = ZGSigMeshApi.getInstance().getMeshMessage(srcAddr);
            if (meshMessage == null) return;
            if (ZGSigMeshApi.getInstance().isDeviceStateMessage(meshMessage)) {
                notifyDeviceStatesUpdate((VendorModelMessageStatus) meshMessage);
            } else {
                notifyDeviceResponse(meshMessage);
            }
        }
    };

    /**
     * Replies with JSON holding isConnect and mac, plus meshUUID, networkKey, appKey and ivIndex
     * when the requested mesh loads. The mesh id comes from the "meshId" parameter or the loaded
     * network. Connection data is filled only when that id is the loaded mesh; otherwise isConnect
     * stays false and mac null.
     */
    @Override
    public void getMeshNetworkState(MeshRequest request, MeshDevicesManagerPigeon.MeshResult<MeshResponse> result) {
        MeshResponse response = new MeshResponse();

        Map<String, Object> map = new HashMap<>();
        final MeshNetwork network = ZGSigMeshApi.getInstance().getMeshNetwork();
        String meshId;
        Map<Object, Object> params = request.getParams();
        if (params != null && request.getParams().get("meshId") != null) {
            meshId = params.get("meshId").toString();
        } else {
            meshId = network != null ? network.getMeshUUID() : null;
        }
        boolean isConnect = false;
        String mac = null;
        // A null meshId can only come from a missing parameter with no loaded network, and it
        // still reads the live connection flag.
        if (meshId == null || meshId.equals(network == null ? null : network.getMeshUUID())) {
            isConnect = ZGSigMeshApi.getInstance().isConnected();
            ZGSigMeshApi.ExtendedBluetoothDevice connectDevice = this.connectDevice;
            if (connectDevice != null) {
                // Example: "aa:bb:cc:dd:ee:ff" is reported as "AABBCCDDEEFF".
                mac = connectDevice.getDeviceAddress().replace(":", "").toUpperCase();
            }
        }
        map.put("isConnect", isConnect);
        map.put("mac", mac);
        if (meshId != null) {
            // The reply is sent from the async callback; when no mesh is found, only isConnect and
            // mac are returned.
            ZGSigMeshApi.getInstance().getMeshNetworkAsync(meshId, newMesh -> {
                if (newMesh != null) {
                    // The stored network holds no keys: they are read from the loaded network when it is this one.
                    final MeshNetwork keys = network != null && network.getMeshUUID().equals(newMesh.getMeshUUID()) ? network : newMesh;
                    map.put("meshUUID", newMesh.getMeshUUID());
                    if (keys.getPrimaryNetworkKey() != null) map.put("networkKey", HexUtil.bytesToHex(keys.getPrimaryNetworkKey().getKey()));
                    // Only the application key at index 0 is exported.
                    final ApplicationKey key = keys.getAppKey(0);
                    if (key != null) {
                        byte[] appKey = key.getKey();
                        map.put("appKey", HexUtil.bytesToHex(appKey));
                    }
                    map.put("ivIndex", newMesh.getIvIndex().getIvIndex());
                }
                response.setData(JsonHelper.getInstance().toJson(map));
                response.setCode(0L);
                result.success(response);
                return null;
            });
        } else {
            response.setData(JsonHelper.getInstance().toJson(map));
            response.setCode(0L);
            result.success(response);
        }
    }

    /**
     * Sends the command map's "hex" as a vendor message to the decimal address in "meshAddress".
     * An offline link gives -1 "Device offline"; any parse or send failure gives -99 with the
     * exception message. A null result is tolerated.
     */
    @Override
    public void handleCommand(ControlMessages.CommInfo controlInfo, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        ControlMessages.PushCommandResult commandResult = new ControlMessages.PushCommandResult();
        if (!ZGSigMeshApi.getInstance().isConnected()) {
            commandResult.setResultCode(-1L);
            commandResult.setMsg("Device offline");
        } else {
            try {
                final String hex = controlInfo.getCmd().get("hex").toString();
                final int meshAddress = Integer.parseInt(controlInfo.getCmd().get("meshAddress").toString());

                final byte[] pdu = HexUtil.hexToBytes(hex);
                // The first three bytes form a big-endian opcode, each masked to undo sign
                // extension. Example: "C10211AB" gives opCode 0xC10211 and params {0xAB}. Fewer
                // than three bytes throws and yields -99.
                final int opCode = pdu[0] << 16 & 0xFF0000 | pdu[1] << 8 & 0xFF00 | pdu[2] & 0xFF;
                final byte[] params = new byte[pdu.length - 3];
                System.arraycopy(pdu, 3, params, 0, params.length);

                final MeshNetwork network = ZGSigMeshApi.getInstance().getMeshNetwork();
                Objects.requireNonNull(network);
                // Uses the key index of the first application key in the loaded network.
                ZGSigMeshApi.getInstance().sendVendorMessage(meshAddress, 0, opCode, params, network.getAppKeys().get(0).getKeyIndex());
                commandResult.setResultCode(0L);
            } catch (Exception e) {
                commandResult.setResultCode(-99L);
                commandResult.setMsg(e.getMessage());
            }
        }
        if (result != null) {
            result.success(commandResult);
        }
    }

    /**
     * Claims a command only when its control id equals the loaded mesh's UUID; with no network
     * loaded, it claims none.
     */
    @Override
    public boolean enableHandleCommand(ControlMessages.CommInfo controlInfo) {
        MeshNetwork network = ZGSigMeshApi.getInstance().getMeshNetwork();
        if (network != null) {
            return controlInfo.getControlId().equals(network.getMeshUUID());
        }
        return false;
    }

    /**
     * The host API is wired before the Flutter API is created, and the object joins
     * MagicHome2SendCommand last, so commands arrive only after both channels exist.
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        appContext = flutterPluginBinding.getApplicationContext();
        MeshDevicesManagerHostApi.setup(flutterPluginBinding.getBinaryMessenger(), this);
        flutterApi = new MeshDevicesManagerFlutterApi(flutterPluginBinding.getBinaryMessenger());
        MagicHome2SendCommand.getInstance().addCommandHandler(this);
    }

    /**
     * isStart is cleared before disconnecting, so the resulting disconnect broadcast cannot
     * trigger a rescan. Clearing the handler drops pending retries, OTA status posts and the OTA
     * timeout.
     */
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        try {
            // 释放蓝牙服务
            ZGSigMeshApi.getInstance().unregisterReceiver(deviceConnectStateReceiver);
            handler.removeCallbacksAndMessages(null);
            MagicHome2SendCommand.getInstance().removeCommandHandler(this);
            isStart = false;
            ZGSigMeshApi.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with code 0 whether it reports an existing link or starts a scan; isStart is set
     * last, after the reply.
     */
    @Override
    public void start(MeshRequest request, MeshDevicesManagerPigeon.MeshResult<MeshResponse> result) {
        Log.i(TAG, "start: ");
        if (!registerMeshMessage) {
            registerMeshMessageReceiver();
            registerMeshMessage = true;
        }
        if (ZGSigMeshApi.getInstance().isConnected()) {
            notifyNetworkStateChange(STATUS_CONNECT);
        } else {
            startFindProxyNodeAndConnect();
        }
        MeshResponse response = new MeshResponse();
        response.setCode(0L);
        result.success(response);
        isStart = true;
    }

    /**
     * The scan handler is removed directly here, not posted. isDeviceConnecting is reset only in
     * the connected branch; an attempt still in flight ends in its callback, which sees isStart
     * false.
     */
    @Override
    public void stop(MeshRequest request, MeshDevicesManagerPigeon.MeshResult<MeshResponse> result) {
        getDisBoardServer().removeHandler(scanProxy);
        scanDevices.clear();
        if (ZGSigMeshApi.getInstance().isConnected()) {
            ZGSigMeshApi.getInstance().disconnect();
            isDeviceConnecting = false;
        }
        isStart = false;
        MeshResponse response = new MeshResponse();
        response.setCode(0L);
        result.success(response);
    }

    /**
     * Imports the network JSON under the key "neworkInfo", spelled as it stands. A missing value
     * gives -21; a failed import gives -22.
     */
    @Override
    public void updateMeshNetworkInfo(MeshRequest request, MeshDevicesManagerPigeon.MeshResult<MeshResponse> result) {
        MeshResponse response = new MeshResponse();
        if (request.getParams().get("neworkInfo") == null) {
            response.setCode(-21L);
            response.setMessage("Miss params 'neworkInfo'");
            result.success(response);
            return;
        }
        ZGSigMeshApi.getInstance().importNetwork(request.getParams().get("neworkInfo").toString(), success -> {
            if (success) {
                response.setCode(0L);
            } else {
                response.setCode(-22L);
                response.setMessage("ImportMeshNetwork failed");
            }
            result.success(response);
            return null;
        });
    }

    /**
     * Adding the plugin makes the engine call onAttachedToEngine.
     */
    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(this);
    }

    /**
     * Replies with code 0 as soon as the scan for "mac" starts; the progress and outcome then go
     * through onOtaStatus. A missing "mac" or "otaFilePath" throws and gives -99. Status codes are
     * 5 for progress, 100 for done and -1 for failure. Done and engine failures are followed by
     * 10; a scan timeout sends only -1.
     */
    @Override
    public void ota(MeshRequest request, MeshDevicesManagerPigeon.MeshResult<MeshResponse> result) {
        MeshResponse response = new MeshResponse();
        try {
            String mac = request.getParams().get("mac").toString();
            String filePath = request.getParams().get("otaFilePath").toString();
            Object devId = request.getParams().get("devId");
            // Each status map is posted to handler before it reaches Flutter, since OTA callbacks
            // run on a background thread.
            Function<Map, Void> status = s -> {
                MeshRequest meshRequest = new MeshRequest();
                meshRequest.setParams(s);
                handler.post(() -> flutterApi.onOtaStatus(meshRequest, unused -> {
                }));
                return null;
            };
            BaseHandler otaScanHandler = new BaseHandler() {
                // Set on the first match so later advertisements from the same device are ignored.
                boolean found = false;

                private void removeSelf() {
                    getDisBoardServer().removeHandler(this);
                }

                // Reads the whole firmware file into a buffer sized by available(). It puts the
                // scanned device into the handler's private "devices" field by reflection, so
                // startOTA can find it by MAC. Any failure here, reflection included, is reported
                // as -1 with code -99, then 10.
                private void startOta(String filePath, ZGHBDevice device, Function<Map, Void> statusCallback) {
                    try {
                        FileInputStream inputStream = new FileInputStream(filePath);
                        byte[] otaFirmwareData = new byte[inputStream.available()];
                        inputStream.read(otaFirmwareData);
                        inputStream.close();

                        String macAddress = device.getResult().getDevice().getAddress();

                        ZGHBDeviceHandler deviceHandler = new ZGHBDeviceHandler(Collections.emptyList(), appContext);
                        Field devices = ZGHBDeviceHandler.class.getDeclaredField("devices");
                        devices.setAccessible(true);
                        TimeCapsuleUtils map = (TimeCapsuleUtils) devices.get(deviceHandler);
                        map.put(macAddress, device);

                        deviceHandler.startOTA(macAddress, otaFirmwareData, new OTACallback() {
                            @Override
                            public void onComplete() {
                                statusCallback.apply(buildStatus(100, null));
                                statusCallback.apply(buildStatus(10, null));
                            }

                            @Override
                            public void onFailed(RuntimeException e) {
                                Map<String, Object> map = new HashMap<>();
                                // An OTAException supplies its own code; any other exception is
                                // reported as -99 with its message.
                                if (e instanceof OTAException) {
                                    map.put("code", ((OTAException) e).getCode());
                                } else {
                                    map.put("code", -99);
                                    map.put("msg", e.getMessage());
                                }
                                statusCallback.apply(buildStatus(-1, JsonHelper.getInstance().toJson(map)));
                                statusCallback.apply(buildStatus(10, null));
                            }

                            @Override
                            public void onProgress(int progress) {
                                // statusData carries the progress value passed in by the OTA
                                // engine.
                                statusCallback.apply(buildStatus(5, progress));
                            }
                        });
                    } catch (Exception e) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("code", -99);
                        map.put("msg", e.getMessage());
                        statusCallback.apply(buildStatus(-1, JsonHelper.getInstance().toJson(map)));
                        statusCallback.apply(buildStatus(10, null));
                    }
                }

                // Example: buildStatus(5, 42) gives {status: 5, statusData: 42, mac, devId}, with
                // mac and devId taken from the request.
                Map<Object, Object> buildStatus(int status, Object statusData) {
                    Map<Object, Object> map = new HashMap<>();
                    map.put("status", status);
                    map.put("statusData", statusData);
                    map.put("mac", mac);
                    map.put("devId", devId);
                    return map;
                }

                void onDeviceFound(ZGHBDevice deviceInfo) {
                    found = true;
                    // The file read and flashing run on a new thread so the scan callback returns
                    // at once.
                    new Thread(() -> startOta(filePath, deviceInfo, status)).start();
                }

                @Override
                public boolean onFilter(byte[] scanRecord, ScanResult result) {
                    if (found) return false;
                    ZGHBDevice device = new ZGHBDevice(result);
                    // Colons are stripped and case ignored, so "aa:bb:cc:dd:ee:ff" matches a
                    // request mac of "AABBCCDDEEFF".
                    if (device.getMacAddress().replace(":", "").equalsIgnoreCase(mac)) {
                        // The literal is interned and is the same object used as the timeout
                        // token, so this removes the pending timeout.
                        handler.removeCallbacksAndMessages("scanTimeout");
                        handler.post(this::removeSelf);
                        onDeviceFound(device);
                    }
                    return false;
                }
            };
            getDisBoardServer().addHandler(otaScanHandler);
            // After 15000 ms without a match, scanning for the device stops and a -1 status with
            // code -8 "scanTimeout" is sent.
            HandlerCompat.postDelayed(handler, () -> {
                getDisBoardServer().removeHandler(otaScanHandler);
                Map<String, Object> map = new HashMap<>();
                map.put("code", -8);
                map.put("msg", "scanTimeout");
                Map<Object, Object> statusMap = new HashMap<>();
                statusMap.put("status", -1);
                statusMap.put("statusData", JsonHelper.getInstance().toJson(map));
                statusMap.put("mac", mac);
                statusMap.put("devId", devId);
                status.apply(statusMap);
            }, "scanTimeout", 15000);
            response.setCode(0L);
        } catch (Exception e) {
            response.setCode(-99L);
            response.setMessage(e.getMessage());
        }
        // Sent once, after the scan is set up or after the failure code is set.
        result.success(response);
    }
}

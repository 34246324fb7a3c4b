/*
 * Serves the Sig Mesh bind flow to Flutter. Dart calls arrive through SigMeshBindHostApi, and each
 * is answered through its callback with a Response whose code is 0 on success and whose data, when
 * present, is a JSON string. Scanning registers a BaseHandler with BoardHandlerManager, which
 * collects mesh devices keyed by colon-free upper-case address, and a Handler loop pushes the
 * parsed list to Dart through SigMeshFlutterApi. The calls share state and must follow an order:
 * connectDevice stores the device, identifyNode reads its capabilities, startProvisioning needs
 * both and hands over to provisionedMeshNode, and configDevice and bindAppKey then use that node.
 * As a FlutterPlugin, it wires the channels on attach and registers itself as SigBindDeviceService
 * so other code can look up scanned devices.
 */
package com.welrerio.magichome2.server.device_bind;

import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.core.os.HandlerCompat;

import app.network.JsonHelper;

import bytes.HexUtil;

import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.magichome2.sigmesh.ZGSigMeshApi;

import scan.ScanInfo;
import scan.ScanInfoParser;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.NetworkKey;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods;

import service.ServiceLocator;

@Keep
public class SigBindDeviceServer implements SigBindDeviceService, SigMeshMessages.SigMeshBindHostApi, FlutterPlugin {
    private static final String TAG = SigBindDeviceServer.class.getSimpleName();
    /**
     * A configDevice request whose "channel" param equals this value gets network info back
     * instead of a security id.
     */
    private static final String CHANNEL_ZG = "ZGGatt";
    /**
     * Devices seen during the current scan, keyed by colon-free upper-case address, so a device
     * seen again replaces its earlier entry; stopScan clears it.
     */
    private final Map<String, ZGSigMeshApi.ExtendedBluetoothDevice> sigMeshScanDevices = new HashMap<>();
    /**
     * Devices included in the most recent flush to Dart, that is, those whose scan record
     * ScanInfoParser could parse; stopScan does not clear it.
     */
    private final List<ZGSigMeshApi.ExtendedBluetoothDevice> flushDevices = new ArrayList<>();
    /**
     * QUICK_FLUSH_WHAT is never handled: it is only a marker, and its presence in the queue
     * selects the one-second interval. FLUSH_IMMEDIATELY_WHAT drives the flush loop.
     */
    private final static int QUICK_FLUSH_WHAT = 8;
    private final static int FLUSH_IMMEDIATELY_WHAT = QUICK_FLUSH_WHAT + 1;

    private final BaseHandler scanResultCallback = new BaseHandler() {
        @Override
        public boolean onFilter(byte[] scanRecord, ScanResult result) {
            // Results that ZGSigMeshApi does not recognise as mesh devices come back null and are
            // skipped; the method returns false in every case.
            ZGSigMeshApi.ExtendedBluetoothDevice device = ZGSigMeshApi.getInstance().getMeshDeviceFromScan(result);
            if (device != null)
                sigMeshScanDevices.put(getExtendedBluetoothDeviceCustomAddress(device), device);
            return false;
        }

    };

    private ProvisionedMeshNode provisionedMeshNode;
    private ZGSigMeshApi.ExtendedBluetoothDevice connectDevice;

    private SigMeshMessages.SigMeshFlutterApi flutterApi;

    // Flushes scan results every second while a quick-flush message is pending, otherwise every seven seconds
    private final Handler handler = HandlerCompat.createAsync(Looper.myLooper(), new Handler.Callback() {
        // The handler uses the looper of the thread that constructs this object, so flushes run on
        // that thread; createAsync messages are not held back by sync barriers.
        @Override
        public boolean handleMessage(Message msg) {
            // Each flush schedules the next one, so the loop runs until FLUSH_IMMEDIATELY_WHAT is
            // removed. For example, after startScan the marker is due at 7 s, so flushes come
            // about once a second until then and every 7 s afterwards.
            if (msg.what == FLUSH_IMMEDIATELY_WHAT) {
                flushScanResults();
                handler.sendEmptyMessageDelayed(FLUSH_IMMEDIATELY_WHAT, handler.hasMessages(QUICK_FLUSH_WHAT) ? 1000 : 7000);
            }
            // Returning false lets Handler.handleMessage run as well, which by default does
            // nothing.
            return false;
        }
    });

    @Override
    public ZGSigMeshApi.ExtendedBluetoothDevice getScanDevice(String deviceMark) {
        // Map keys are upper-case and colon-free. A mark with colons never matches; the list
        // fallback below compares the upper-cased mark too.
        ZGSigMeshApi.ExtendedBluetoothDevice device = sigMeshScanDevices.get(deviceMark.toUpperCase());
        // Falls back to the last flushed devices, which outlive stopScan clearing the map.
        if (device == null) {
            for (ZGSigMeshApi.ExtendedBluetoothDevice extendedBluetoothDevice : flushDevices) {
                if (getExtendedBluetoothDeviceCustomAddress(extendedBluetoothDevice).equals(deviceMark.toUpperCase())) {
                    device = extendedBluetoothDevice;
                    break;
                }
            }
        }
        return device;
    }

    @Override
    public void startScan(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> callback) {
        getDisBoardServer().addHandler(scanResultCallback);
        // Pending flushes are dropped first, so a repeated startScan does not run two loops. The
        // first flush comes after one second. The reply with code 0 is sent at once; devices reach
        // Dart only through flushes.
        handler.removeMessages(FLUSH_IMMEDIATELY_WHAT);
        handler.sendEmptyMessageDelayed(QUICK_FLUSH_WHAT, 7000);
        handler.sendEmptyMessageDelayed(FLUSH_IMMEDIATELY_WHAT, 1000);
        SigMeshMessages.Response response = new SigMeshMessages.Response();
        response.setCode(0L);
        callback.success(response);
    }

    @Override
    public void stopScan(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> callback) {
        // Stops collection and the flush loop; clearing the map makes the next scan start empty,
        // while flushDevices keeps the last flushed list.
        getDisBoardServer().removeHandler(scanResultCallback);
        handler.removeMessages(FLUSH_IMMEDIATELY_WHAT);

        sigMeshScanDevices.clear();
        SigMeshMessages.Response response = new SigMeshMessages.Response();
        response.setCode(0L);
        callback.success(response);
    }

    @Override
    public void connectDevice(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> callback) {
        SigMeshMessages.Response response = new SigMeshMessages.Response();
        // A missing "mac" param gets code -1 and no lookup.
        if (request.getParams().get("mac") == null) {
            response.setCode(-1L);
            response.setMsg("Miss params 'mac'!!");
            callback.success(response);
            return;
        }
        // The mac is upper-cased, so "a4c138010203" becomes "A4C138010203". Keys have no colons,
        // so a mac with colons matches nothing and ends in code 6.
        String mac = request.getParams().get("mac").toString().toUpperCase();
        ZGSigMeshApi.ExtendedBluetoothDevice device = sigMeshScanDevices.get(mac.toUpperCase());
        if (device == null) {
            for (ZGSigMeshApi.ExtendedBluetoothDevice extendedBluetoothDevice : flushDevices) {
                if (getExtendedBluetoothDeviceCustomAddress(extendedBluetoothDevice).equals(mac)) {
                    device = extendedBluetoothDevice;
                    break;
                }
            }
        }
        if (device != null) {
            try {
                ZGSigMeshApi.ExtendedBluetoothDevice finalDevice = device;
                // connectDevice is stored only when the connection succeeds, and identifyNode and
                // startProvisioning depend on it; a failure gives code 61.
                ZGSigMeshApi.getInstance().connectDevice(device, isSuccess -> {
                    if (isSuccess) {
                        connectDevice = finalDevice;
                        response.setCode(0L);
                    } else {
                        response.setCode(61L);
                        response.setMsg("connect failed");
                    }
                    callback.success(response);
                    return null;
                });
            } catch (Exception e) {

                // An exception thrown while starting the connection is reported as code -99 with
                // its message.
                response.setCode(-99L);
                response.setMsg(e.getMessage());
                callback.success(response);
            }
        } else {
            response.setCode(6L);
            response.setMsg("Unknown connected device information");
            callback.success(response);
        }
    }

    @Override
    public void disConnectDevice(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> callback) {
        ZGSigMeshApi.getInstance().disconnect();
        // Clearing the stored device makes identifyNode and startProvisioning reject until the
        // next successful connect.
        connectDevice = null;
        SigMeshMessages.Response response = new SigMeshMessages.Response();
        response.setCode(0L);
        callback.success(response);
    }

    @Override
    public void getCurrentConnectInfo(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> callback) {
        Map<Object, Object> result = new HashMap<>();
        // The mac is the current Bluetooth device's address without colons, or null when there is
        // none.
        result.put("mac", ZGSigMeshApi.getInstance().getBluetoothDevice() == null ? null : ZGSigMeshApi.getInstance().getBluetoothDevice().getAddress().replace(":", ""));
        result.put("isConnected", ZGSigMeshApi.getInstance().isConnected());

        SigMeshMessages.Response response = new SigMeshMessages.Response();
        response.setCode(0L);
        response.setData(JsonHelper.getInstance().toJson(result));
        callback.success(response);
    }

    @Override
    public void startProvisioning(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> callback) {
        SigMeshMessages.Response response = new SigMeshMessages.Response();
        // The stored device is set by a successful connect and cleared by a successful
        // provisioning, so provisioning again needs a new connect.
        if (connectDevice == null) {
            response.setCode(7L);
            response.setMsg("Not device already connect, you should first select a device to connect.");
            callback.success(response);
            return;
        }
        if (request.getParams().get("unicastAddress") == null) {
            response.setCode(7L);
            response.setMsg("Miss params 'unicastAddress'!!");
            callback.success(response);
            return;
        }
        // The unprovisioned node and its capabilities are filled in by identifyNode; without them
        // the reply is code 82.
        UnprovisionedMeshNode n = ZGSigMeshApi.getInstance().getUnprovisionedNode();
        if (n != null && n.getProvisioningCapabilities() != null) {
            // Parsed with Integer.parseInt, so "5" gives 5.
            int unicastAddress = Integer.parseInt(request.getParams().get("unicastAddress").toString());
            ZGSigMeshApi.getInstance().startProvisioning(unicastAddress, provisionedMeshNode -> {
                if (provisionedMeshNode != null) {
                    // On success, the connected-device state is handed over to
                    // provisionedMeshNode, which configDevice and bindAppKey use. Data holds the
                    // device key as hex and the assigned unicast address.
                    SigBindDeviceServer.this.connectDevice = null;
                    SigBindDeviceServer.this.provisionedMeshNode = provisionedMeshNode;
                    response.setCode(0L);
                    Map<Object, Object> result = new HashMap<>();
                    result.put("deviceKey", HexUtil.bytesToHex(provisionedMeshNode.getDeviceKey()));
                    result.put("unicastAddress", provisionedMeshNode.getUnicastAddress());
                    response.setData(JsonHelper.getInstance().toJson(result));
                } else {
                    response.setCode(-82L);
                    response.setMsg("Provisioning falied");
                }
                callback.success(response);
                return null;
            });
        } else {
            response.setCode(82L);
            response.setMsg("Not find device info, did you call 'identifyNode'?");
            callback.success(response);
        }
    }

    /**
     * Looked up from ServiceLocator on each call; startScan and stopScan add and remove the same
     * scanResultCallback instance through it.
     */
    private com.welrerio.magichome2.server.base.BoardHandlerManager getDisBoardServer() {
        return ServiceLocator.getService(com.welrerio.magichome2.server.base.BoardHandlerManager.class);
    }

    @Override
    public void sendData(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> callback) {
        SigMeshMessages.Response response = new SigMeshMessages.Response();
        try {
            // Values go through Double.parseDouble and an int cast, so "192" and "192.0" both give
            // 192 and "3.7" gives 3. A missing param or an unparsable number throws and is
            // reported as code 99.
            int opcode = (int) Double.parseDouble(request.getParams().get("opcode").toString());
            int dst = (int) Double.parseDouble(request.getParams().get("dst").toString());
            byte[] data = HexUtil.hexToBytes(request.getParams().get("command").toString());
            ZGSigMeshApi.getInstance().sendVendorMessage(dst, 0, opcode, data, 0);
            response.setCode(0L);
        } catch (Exception e) {
            e.printStackTrace();
            response.setCode(99L);
            response.setMsg(e.toString());
        }
        callback.success(response);
    }

    @Override
    public void configDevice(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> responseSuccessCallback) {
        SigMeshMessages.Response response = new SigMeshMessages.Response();
        // A "ZGGatt" request needs no connection. It returns the network's IV index and primary
        // network key as hex, or -1 if the network is not set up.
        if (CHANNEL_ZG.equals(request.getParams().get("channel"))) {
            MeshNetwork meshNetwork = ZGSigMeshApi.getInstance().getMeshNetwork();
            if (meshNetwork == null) {
                response.setCode(-1L);
                response.setMsg("NetworkInfo not init");
            } else {
                response.setCode(0L);
                Map<String, Object> map = new HashMap<>();
                map.put("ivIndex", meshNetwork.getIvIndex().getIvIndex());
                map.put("networkKey", HexUtil.bytesToHex(meshNetwork.getPrimaryNetworkKey().getKey()));
                response.setData(JsonHelper.getInstance().toJson(map));
            }
            responseSuccessCallback.success(response);
            return;
        }
        // Otherwise the connection must be provisioning. Checks run in order: not connected gives
        // 101, not provisioning gives 102, and no network gives 103.
        if (!ZGSigMeshApi.getInstance().isConnected()) {
            response.setCode(101L);
            response.setMsg("No device connect");
        } else if (!ZGSigMeshApi.getInstance().getConnection().isProvisioning()) {
            response.setCode(102L);
            response.setMsg("Device not provisioning");
        } else {
            MeshNetwork n = ZGSigMeshApi.getInstance().getMeshNetwork();
            if (n != null) {
                try {
                    // Uses the node from the last successful startProvisioning; a null securityId
                    // in the callback is reported as timeout code 108.
                    ZGSigMeshApi.getInstance().requestSecurityId(provisionedMeshNode, 0, securityId -> {
                        if (securityId != null) {
                            Map<Object, Object> result = new HashMap<>();
                            result.put("securityId", securityId);
                            response.setCode(0L);
                            response.setData(JsonHelper.getInstance().toJson(result));
                        } else {
                            response.setCode(108L);
                            response.setMsg("Get SecurityId timeout");
                        }
                        responseSuccessCallback.success(response);
                        return null;
                    });
                } catch (Exception e) {

                    response.setCode(-99L);
                    response.setMsg(e.getMessage());
                    responseSuccessCallback.success(response);
                }
                // Returns here so the reply comes only from the callback or the catch, not also
                // from the final line.
                return;
            }
            response.setCode(103L);
            response.setMsg("Network info not init!!");
        }
        responseSuccessCallback.success(response);
    }

    @Override
    public void bindAppKey(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> callback) {
        SigMeshMessages.Response response = new SigMeshMessages.Response();
        // Checks run in order, and the first failing one sets the code: 7 missing param, 90 no
        // network, 91 no provisioned node, 95 unknown app key, 96 unknown bound net key.
        if (request.getParams().get("appKeyIndex") == null) {
            response.setCode(7L);
            response.setMsg("Miss params 'appKeyIndex'!!");
        } else if (ZGSigMeshApi.getInstance().getMeshNetwork() == null) {
            response.setCode(90L);
            response.setMsg("Network info not init!!");
        } else if (provisionedMeshNode == null) {
            response.setCode(91L);
            response.setMsg("ProvisionedMeshNode info not found, are you already provisioning");
        } else {
            int appKeyIndex = Integer.parseInt(request.getParams().get("appKeyIndex").toString());
            MeshNetwork network = ZGSigMeshApi.getInstance().getMeshNetwork();
            ApplicationKey applicationKey = network.getAppKey(appKeyIndex);
            if (applicationKey == null) {
                response.setCode(95L);
                response.setMsg("Not found appKey info in network");
            } else {
                // Uses the network key that the application key is bound to, found by its bound
                // index.
                NetworkKey networkKey = network.getNetKey(applicationKey.getBoundNetKeyIndex());
                if (networkKey != null) {
                    try {
                        ZGSigMeshApi.getInstance().bindAppKey(networkKey, applicationKey, provisionedMeshNode, isSuccess -> {
                            if (isSuccess) {
                                response.setCode(0L);
                            } else {
                                response.setCode(97L);
                                response.setMsg("BindAppkey failed!");
                            }
                            callback.success(response);
                            return null;
                        });
                    } catch (Exception e) {

                        // A thrown exception also drops the mesh connection before the -99 reply.
                        ZGSigMeshApi.getInstance().disconnect();
                        response.setCode(-99L);
                        response.setMsg(e.getMessage());
                        callback.success(response);
                    }
                    return;
                }
                response.setCode(96L);
                response.setMsg("Not found netKey info in network");
            }
        }
        callback.success(response);
    }

    @Override
    public void identifyNode(SigMeshMessages.Request request, SigMeshMessages.SuccessCallback<SigMeshMessages.Response> callback) {
        SigMeshMessages.Response response = new SigMeshMessages.Response();
        // Needs both the mesh network and a device from connectDevice; their absence gives code 72
        // or 7 respectively.
        if (ZGSigMeshApi.getInstance().getMeshNetwork() == null) {
            response.setCode(72L);
            response.setMsg("Network info not init.");
        } else if (connectDevice == null) {
            response.setCode(7L);
            response.setMsg("Not device already connect, you should first select a device to connect.");
        } else {
            try {
                ZGSigMeshApi.getInstance().identifyNode(connectDevice, success -> {
                    if (success) {
                        UnprovisionedMeshNode unprovisionedMeshNode = ZGSigMeshApi.getInstance().getUnprovisionedNode();
                        // Throws if identifyNode reported success without leaving a node to read.
                        Objects.requireNonNull(unprovisionedMeshNode);
                        Map<Object, Object> result = new HashMap<>();
                        result.put("elementsSize", unprovisionedMeshNode.getProvisioningCapabilities().getNumberOfElements());
                        List<Integer> oobTypes = new ArrayList<>();
                        for (AuthenticationOOBMethods m : unprovisionedMeshNode.getProvisioningCapabilities().getAvailableOOBTypes()) {
                            // Each available OOB method is sent as its numeric method value;
                            // elementsSize is the number of elements the device reports.
                            oobTypes.add((int) m.getAuthenticationMethod());
                        }
                        result.put("availableOOBTypes", oobTypes);
                        response.setData(JsonHelper.getInstance().toJson(result));
                        response.setCode(0L);
                    } else {
                        response.setCode(72L);
                        response.setMsg("IdentifyNode failed");
                    }
                    callback.success(response);
                    return null;
                });
            } catch (Exception e) {
                response.setCode(-99L);
                response.setMsg(e.getMessage());
                callback.success(response);
            }
            return;
        }
        callback.success(response);
    }

    private void close() {
        ZGSigMeshApi.getInstance().disconnect();
    }


    //<editor-fold desc="FlutterPlugin">
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        SigMeshMessages.SigMeshBindHostApi.setUp(binding.getBinaryMessenger(), this);
        // flushScanResults sends through the flutterApi created here, so scan results reach Dart
        // only after attach.
        flutterApi = new SigMeshMessages.SigMeshFlutterApi(binding.getBinaryMessenger());
        // Registers this instance under SigBindDeviceService so other code can reach
        // getScanDevice.
        registerService(SigBindDeviceService.class, this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Errors during teardown are printed, not rethrown, so detaching finishes.
        try {
            unRegisterService(SigBindDeviceService.class);
            // A scan still running stops flushing its results to the detached engine.
            handler.removeMessages(FLUSH_IMMEDIATELY_WHAT);
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //</editor-fold>

    @Override
    public void providePlatformPlugin(Activity activity, io.flutter.embedding.engine.FlutterEngine engine) {
        // Adding the plugin to the engine makes Flutter call onAttachedToEngine with that engine's
        // binding.
        engine.getPlugins().add(this);
    }

    /**
     * Normalises an address for map keys, for example "a4:c1:38:01:02:03" becomes "A4C138010203".
     */
    private String getExtendedBluetoothDeviceCustomAddress(ZGSigMeshApi.ExtendedBluetoothDevice device) {
        return device.getDeviceAddress().replace(":", "").toUpperCase();
    }

    private void flushScanResults() {
        // flushDevices is rebuilt from scratch on each flush, so it matches the list last sent to
        // Dart.
        flushDevices.clear();
        List<Object> list = new ArrayList<>();
        // Iterates a copy of the values, so the map can change without disturbing the loop.
        for (ZGSigMeshApi.ExtendedBluetoothDevice extendedBluetoothDevice : new ArrayList<>(sigMeshScanDevices.values())) {
            // Devices whose scan record ScanInfoParser cannot parse are left out of both the sent
            // list and flushDevices.
            ScanInfo scanInfo = ScanInfoParser.parse(extendedBluetoothDevice.getScanResult());
            if (scanInfo != null) {
                flushDevices.add(extendedBluetoothDevice);
                list.add(new FlushFlutterScanDevice(extendedBluetoothDevice, scanInfo));
            }
        }
        // The list goes to Dart as one JSON string under "scanResults"; Dart's reply is ignored.
        String result = JsonHelper.getInstance().toJsonList(list);
        SigMeshMessages.Request request = new SigMeshMessages.Request();
        HashMap<Object, Object> params = new HashMap<>();
        params.put("scanResults", result);
        request.setParams(params);
        flutterApi.notifyDeviceScan(request, data -> {

        });
    }

    /**
     * One scanned device in the form sent to Dart: values copied from ScanInfo plus the mac.
     */
    @Keep
    private class FlushFlutterScanDevice {
        public String adFormat;
        public Integer cid;
        public int advVersion;
        public int otaFlag;
        public int productId;
        public int firmwareVersion;
        public int version;
        public int feature;
        public long firmwareCode;
        public int sta;

        public String mac;

        public FlushFlutterScanDevice(ZGSigMeshApi.ExtendedBluetoothDevice extendedBluetoothDevice, ScanInfo scanInfo) {
            adFormat = scanInfo.getAdFormat();
            cid = scanInfo.getCid();
            advVersion = scanInfo.getAdvVersion();
            otaFlag = scanInfo.getOtaFlag();
            productId = scanInfo.getProductId();
            firmwareVersion = scanInfo.getFirmwareVersion();
            version = scanInfo.getVersion();
            feature = scanInfo.getFeature();
            firmwareCode = scanInfo.getFirmwareCode();
            sta = scanInfo.getSta();
            byte[] mac = scanInfo.getMacBytes();
            // Without mac bytes in the scan info, the device address is used, so
            // "A4:C1:38:01:02:03" ends as "A4C138010203"; either way mac ends as upper-case hex.
            if (mac == null) mac = HexUtil.hexToBytes(getExtendedBluetoothDeviceCustomAddress(extendedBluetoothDevice));
            this.mac = HexUtil.bytesToHex(mac).toUpperCase();
        }
    }

}

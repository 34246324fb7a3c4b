/*
 * Flutter plugin that scans for mesh devices over BLE and provisions one of them. startScan
 * registers a scan filter with the shared board handler manager. Matching results collect in
 * searchDevices, and a main-looper Handler regularly copies them into flushDevices and sends them
 * to Dart as a JSON list. provisionDevice finds a device by MAC in those two maps and runs a
 * BleProvisioner, with only one provisioning allowed at a time. onAttachedToEngine must run before
 * any Dart call, because it creates flutterApi and the scan handler those calls use.
 */
package com.welrerio.magichome2.server.device_bind;

import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.os.HandlerCompat;

import app.network.JsonHelper;

import com.telink.jisedai.BleDevice;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.magichome2.server.base.BoardHandlerManager;
import com.welrerio.magichome2.server.device_bind.bean.FlutterMeshScanDevice;
import com.welrerio.wifi.Common.App;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import provision.BleProvisioner;
import service.CommandHandler;
import service.ServiceLocator;

@Keep
public class MeshBindDeviceServer implements CommandHandler, MeshBindMessages.MeshBindHostApi, FlutterPlugin {
    private static final String TAG = "MeshBindDeviceServer";

    private ScanMeshDeviceHandler scanMeshDeviceHandler;

    /**
     * Devices seen since the last flush, or since startScan during the first seconds of a scan.
     * They are keyed by MAC, so a repeat sighting replaces the earlier entry.
     */
    private final Map<String, FlutterMeshScanDevice> searchDevices = new HashMap<>();
    /**
     * Snapshot of what was last sent to Dart. It survives stopScan, so provisionDevice can still
     * find a device that is missing from the current window.
     */
    private final Map<String, FlutterMeshScanDevice> flushDevices = new HashMap<>();

    private static final int PROVISION_DEVICE_FAILED = 38; // 配网连接失败

    private static final int PARAM_MISS = 8;  // 配网参数不足
    private static final int DEVICE_INFO_MISS = 28; // 设备信息不正确
    private static final int EXIST_PROVISION_DEVICE = 18; // 已经配网
    private static final int IMMEDIATELY_REPORT_WHAT = 15; // 立刻上报一次
    private static final int FLUSH_SCAN_RESULT_WHAT = 5;  // 过滤时间上报一次
    private Handler handler;
    private int flushTime;

    private BleProvisioner currentConfigurationClient;

    private MeshBindMessages.MeshBindFlutterApi flutterApi;

    public MeshBindDeviceServer() {
        // Only FLUSH_SCAN_RESULT_WHAT is handled, and each flush schedules the next, so the report
        // loop runs until the messages are removed. IMMEDIATELY_REPORT_WHAT is never handled; it
        // is a marker whose pending state isImmediatelyReport checks.
        handler = HandlerCompat.createAsync(Looper.getMainLooper(), msg -> {
            if (msg.what == FLUSH_SCAN_RESULT_WHAT) {
                flushScanResult();
                delayFlushScanResult();
            }
            return false;
        });
    }

    private static MeshBindMessages.MeshResult createFailedResult(int code, String msg) {
        MeshBindMessages.MeshResult result = new MeshBindMessages.MeshResult();
        result.setCode((long) code);
        result.setMessage(msg);
        return result;
    }

    private static MeshBindMessages.MeshResult createSuccessResult() {
        MeshBindMessages.MeshResult result = new MeshBindMessages.MeshResult();
        result.setCode(0L);
        return result;
    }

    /**
     * Example with flushTime 5000. While the marker is pending, during the 7 s after startScan,
     * reports come about every 1 s and each holds every device seen so far. Once the marker has
     * been delivered, reports come every 5 s and each holds only the devices seen since the
     * previous report.
     */
    private void delayFlushScanResult() {
        int time = isImmediatelyReport() ? 1000 : flushTime;
        handler.sendEmptyMessageDelayed(FLUSH_SCAN_RESULT_WHAT, time);
    }

    /**
     * The snapshot is taken before searchDevices is cleared, so flushDevices keeps the last
     * reported set for provisionDevice.
     */
    private void flushScanResult() {
        flushDevices.clear();
        flushDevices.putAll(searchDevices);

        // This local String shadows the field, which is why the clear below goes through this.
        String searchDevices = JsonHelper.getInstance().toJsonList(new ArrayList<>(flushDevices.values()));

        MeshBindMessages.MeshRequest request = new MeshBindMessages.MeshRequest();
        HashMap<Object, Object> param = new HashMap<>();
        param.put("searchDevices", searchDevices);
        request.setParams(param);
        flutterApi.sendDeviceScan(request, result -> {});
        Log.i(TAG, "flushScanResult: " + searchDevices);
        // While the marker is pending, searchDevices keeps accumulating, so the early reports grow
        // rather than restart.
        if (!isImmediatelyReport()) {
            this.searchDevices.clear();
        }
    }

    private boolean isImmediatelyReport() {
        return handler.hasMessages(IMMEDIATELY_REPORT_WHAT);
    }

    /**
     * Looked up through the service locator on every call, so a BoardHandlerManager must be
     * registered there before startScan or stopScan runs.
     */
    BoardHandlerManager getDisBoardServer() {
        return ServiceLocator.getService(BoardHandlerManager.class);
    }


    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        flutterApi = new MeshBindMessages.MeshBindFlutterApi(binding.getBinaryMessenger());
        MeshBindMessages.MeshBindHostApi.setUp(binding.getBinaryMessenger(), this);
        scanMeshDeviceHandler = new ScanMeshDeviceHandler();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // A scan still running stops flushing its results to the detached engine.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // Adding the plugin to the engine's registry is what triggers onAttachedToEngine.
        flutterEngine.getPlugins().add(this);
    }

    @Override
    public void provisionDevice(MeshBindMessages.MeshRequest request, MeshBindMessages.OnResult<MeshBindMessages.MeshResult> result) {
        // Only one provisioning may run at a time. The slot is freed by stopProvision or when the
        // provisioning stream completes.
        if (currentConfigurationClient != null) {
            result.success(createFailedResult(EXIST_PROVISION_DEVICE, "There are already provision device!"));
            return;
        }

        Object macAddressObj = request.getParams().get("mac");
        Object meshKey = request.getParams().get("meshKey");
        Object meshPassword = request.getParams().get("meshPassword");
        Object meshLTK = request.getParams().get("meshLTK");
        Object meshAddressObj = request.getParams().get("meshAddress");
        Object timeOut = request.getParams().get("timeOut");

        if (meshKey == null) {
            result.success(createFailedResult(PARAM_MISS, "meshKey must not be null!!"));
            return;
        }
        if (meshPassword == null) {
            result.success(createFailedResult(PARAM_MISS, "meshPassword must not be null!!"));
            return;
        }
        if (meshLTK == null) {
            result.success(createFailedResult(PARAM_MISS, "meshLTK must not be null!!"));
            return;
        }
        if (meshAddressObj == null) {
            result.success(createFailedResult(PARAM_MISS, "meshAddress must not be null!!"));
            return;
        }

        BleDevice dev = null;
        // 1 先在当前找一下
        for (FlutterMeshScanDevice device : searchDevices.values()) {
            if (Objects.equals(device.getMacAddress(), macAddressObj)) {
                dev = device.getBleDevice();
                break;
            }
        }

        // flushDevices is searched after searchDevices, so when both hold the MAC, the
        // flushDevices entry is the one used.
        for (FlutterMeshScanDevice device : flushDevices.values()) {
            if (Objects.equals(device.getMacAddress(), macAddressObj)) {
                dev = device.getBleDevice();
                break;
            }
        }

        if (dev == null) {
            result.success(createFailedResult(DEVICE_INFO_MISS, "Device info miss!"));
            return;
        }

        if (currentConfigurationClient != null) {
            currentConfigurationClient.cancel();
            currentConfigurationClient = null;
        }
        currentConfigurationClient = new BleProvisioner(App.getInstance(), meshKey.toString(), meshPassword.toString(), meshLTK.toString());
        // timeOut may arrive from Dart as a double, so it is parsed as one and truncated:
        // "15000.0" gives 15000, and a missing value gives 30000.
        int timeout = timeOut == null ? 30000 : (int) Double.parseDouble(timeOut.toString());
        currentConfigurationClient
                .provision(dev, 3, timeout, new BleProvisioner.ProvisionCallback() {
                    @Override
                    public void onSuccess(BleDevice onProvisioned) {
                        Log.i(TAG, "onProvisioned: " + Arrays.toString(onProvisioned.getMacAddress()));
                    }

                    @Override
                    public int getTimeout() {
                        return Integer.parseInt(meshAddressObj.toString());
                    }
                })
                .subscribe(
                        b -> {
                            // Dart gets code 0 on success and PROVISION_DEVICE_FAILED otherwise,
                            // with the error message when there is one.
                            result.success(b ? createSuccessResult() : createFailedResult(PROVISION_DEVICE_FAILED, ""));
                        },
                        error -> {
                            result.success(createFailedResult(PROVISION_DEVICE_FAILED, error.getMessage()));
                        },
                        () -> {
                            // On completion the provisioner is cancelled and the slot is cleared,
                            // so the next provisionDevice is accepted.
                            if (currentConfigurationClient != null) {
                                currentConfigurationClient.cancel();
                            }
                            currentConfigurationClient = null;
                        });
    }

    @Override
    public void startScan(MeshBindMessages.MeshRequest request, MeshBindMessages.OnResult<MeshBindMessages.MeshResult> result) {
        Object flushTimeObj = request.getParams().get("flushTime");
        // flushTime defaults to 7000 and must be an integer string, since it goes through
        // Integer.parseInt.
        flushTime = flushTimeObj != null ? Integer.parseInt(flushTimeObj.toString()) : 7000;
        flushDevices.clear();
        searchDevices.clear();
        getDisBoardServer().addHandler(scanMeshDeviceHandler);
        // Messages left from an earlier scan are dropped before the marker and the first flush are
        // scheduled, so a restarted scan begins a fresh 7 s fast-report window.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(IMMEDIATELY_REPORT_WHAT, 7000);
        delayFlushScanResult();
        result.success(createSuccessResult());
    }


    @Override
    public void stopProvision(MeshBindMessages.MeshRequest request, MeshBindMessages.OnResult<MeshBindMessages.MeshResult> result) {
        // Success is answered whether or not a provisioning was running.
        if (currentConfigurationClient != null) {
            currentConfigurationClient.cancel();
            currentConfigurationClient = null;
        }
        result.success(createSuccessResult());
    }

    @Override
    public void stopScan(MeshBindMessages.MeshRequest request, MeshBindMessages.OnResult<MeshBindMessages.MeshResult> result) {
        // Removing all messages ends the report loop and clears the marker; the device maps are
        // left as they are.
        handler.removeCallbacksAndMessages(null);
        getDisBoardServer().removeHandler(scanMeshDeviceHandler);
        result.success(createSuccessResult());
    }

    class ScanMeshDeviceHandler extends BaseHandler {
        @Override
        public boolean onFilter(byte[] scanRecord, ScanResult result) {
            // Non-null only for results that FlutterMeshScanDevice.onFilter accepts for the two
            // given names; each accepted device is stored by its MAC.
            FlutterMeshScanDevice device = FlutterMeshScanDevice.onFilter(result, "IOTPMesh", "PVMeshZGSurplife");
            if (device != null) {
                searchDevices.put(device.getMacAddress(), device);
            }
            return false;
        }
    }

}

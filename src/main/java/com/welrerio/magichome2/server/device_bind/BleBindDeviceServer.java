/*
 * Runs the Flutter side of binding BLE devices. It scans for devices, holds one GATT connection at
 * a time, writes commands to that connection and matches replies by command id, and reports switch
 * and permission state. Scan results collect in searchDevices and are pushed to Flutter by the
 * main-looper flushHandler. Each push copies the list into flushDevices, and later connect lookups
 * search both lists. connectMessage holds the single active connection, and its CallbackDispatcher
 * fans incoming notifications out to one WriteResponseCallback per pending write. A broadcast
 * receiver registered when the engine attaches, plus a custom broadcast sent on every activity
 * resume, reports switch and permission changes back through bleBindFlutterApi.
 */
package com.welrerio.magichome2.server.device_bind;

import static device.util.BindResponses.createResult;
import static device.util.BindResponses.successResult;
import static device.util.BindResponses.successResultWithData;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import bytes.HexUtil;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;
import com.welrerio.magichome2.ble.ZGBleLibExpand;
import com.welrerio.magichome2.server.base.BoardHandlerManager;
import com.welrerio.magichome2.server.device_bind.BleBindMessages.BleBindFlutterApi;
import com.welrerio.magichome2.server.device_bind.BleBindMessages.BleBindHostApi;
import com.welrerio.magichome2.server.device_bind.BleBindMessages.Request;
import com.welrerio.magichome2.server.device_bind.BleBindMessages.Response;
import com.welrerio.magichome2.server.device_bind.BleBindMessages.SuccessCallback;
import com.welrerio.magichome2.server.device_bind.bean.FlutterBleSearchDevice;
import com.welrerio.magichome2.server.device_bind.bean.FlutterConnectInfo;
import com.welrerio.magichome2.sigmesh.ZGSigMeshApi;
import com.welrerio.wifi.Common.App;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.common.PluginRegistry;

import app.network.JsonHelper;

import service.CommandHandler;
import service.ServiceLocator;

import io.reactivex.Observable;

@Keep
public class BleBindDeviceServer implements BleBindHostApi, FlutterPlugin, CommandHandler, ActivityAware, DefaultLifecycleObserver {
    /**
     * Result codes sent to Flutter through createResult. Permission refusals use -10 inline rather
     * than a named constant.
     */
    public static final int CONNECTED_DEVICE_NOT_EXIST = 5;
    public static final int CONNECTION_ALREADY_OCCUPIED = 2;
    public static final int CONNECTED_DEVICE_FAILED = 6;
    public static final int RESPONSE_TIME_OUT = 7;
    public static final int DEVICE_NOT_CONNECTED = 3;
    public static final int REQUEST_WRITE_FAILED = 4;
    public static final int UNKNOWN_ERROR = -1;
    public static final int BLE_NOT_INIT = 1;
    private static final String TAG = "BleBindDeviceServer";
    private static final String CHECK_BLUETOOTH_PERMISSION_STATE_ACTION = "CHECK_BLUETOOTH_PERMISSION_STATE_ACTION";
    private static final String CONNECT_DEVICE_TYPE_ZG_BLE = "TYPE_ZG_BLE";
    private static final String CONNECT_DEVICE_TYPE_SIG_MESH = "TYPE_SIG_MESH";
    /**
     * No case in flushHandler handles this what value. It only matters while it sits in the queue:
     * hasMessages on it marks the fast-report window that startScan opens for 7000 ms.
     */
    private static final int IMMEDIATELY_REPORT_WHAT = 15;
    //如每间隔flushTime ms 上报一次搜索到的设备
    private int flushTime = 7000;
    private ActivityPluginBinding activityPluginBinding;
    private BleBindFlutterApi bleBindFlutterApi;
    /**
     * Async handler on the main looper, so flushes and the scan-report timer run on the UI thread.
     * Only what 5 triggers a flush. Message 15 is taken without action when it comes due, which
     * ends the fast-report window.
     */
    private final Handler flushHandler = HandlerCompat.createAsync(Looper.getMainLooper(), msg -> {
        switch (msg.what) {
            case 5:
                flushSearchDevices();
                break;
        }
        return true;
    });
    /**
     * Per-MAC sequence counter. writeData takes the next value for each write, and
     * internalDisconnect drops the counter for that MAC.
     */
    private final SequenceUtils<String> sequenceUtils = new SequenceUtils<>();
    /**
     * searchDevices is a CopyOnWriteArrayList, so flushSearchDevices can iterate a snapshot while
     * onFilter adds or replaces entries. flushDevices is a copy of the last list sent to Flutter,
     * kept so a connect can still find a device after searchDevices has been cleared.
     */
    private final List<ZGHBDevice> searchDevices = new CopyOnWriteArrayList<>(), flushDevices = new ArrayList<>();
    /**
     * Filled only by writeData. Entries are unique by MAC compared without case, and the first one
     * stored for a MAC is kept.
     */
    private final List<ZGHBDevice> historyDevices = new ArrayList<>();

    private final BaseHandler searchCallback = new BaseHandler() {
        @Override
        public boolean onFilter(final byte[] data, ScanResult result) {
            BaseDevice baseDevice = ZGHBDevice.newDevice(data, result);
            if (baseDevice == null) return false;
            int index = -1;
            for (int i = 0; i < searchDevices.size(); i++) {
                if (searchDevices.get(i).getMacAddress().equals(baseDevice.getMacAddress())) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                searchDevices.add((ZGHBDevice) baseDevice);
            } else {
                searchDevices.set(index, (ZGHBDevice) baseDevice);
            }
            return false;
        }
    };

    //监听开关及权限状态变化并通知Flutter
    private final BroadcastReceiver permissionStateChangeCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays null for states that are not reported, such as intermediate Wi-Fi or Bluetooth
            // states like turning on. Then nothing is sent.
            PermissionState permissionState = null;
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Only the final enabled or disabled states are reported. WIFI_STATE_UNKNOWN is
                // the default when the extra is missing, so it matches neither branch.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    permissionState = new PermissionState(BleBindPermission.WIFI_SWITCH, true);
                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    permissionState = new PermissionState(BleBindPermission.WIFI_SWITCH, false);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (bluetoothState == BluetoothAdapter.STATE_ON) {
                    permissionState = new PermissionState(BleBindPermission.BLUETOOTH_SWITCH, true);
                } else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                    permissionState = new PermissionState(BleBindPermission.BLUETOOTH_SWITCH, false);
                }
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                // The broadcast does not say which provider changed, so both are queried. Location
                // counts as on if either the GPS or the network provider is enabled.
                LocationManager locationManager = (LocationManager) context
                        .getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                permissionState = new PermissionState(BleBindPermission.LOCATION_SERVER,
                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            } else if (CHECK_BLUETOOTH_PERMISSION_STATE_ACTION.equals(intent.getAction())
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Only reached on Android 12 and up, where BLUETOOTH_CONNECT is a runtime
                // permission. onResume sends this action each time the activity resumes.
                int state = context.getApplicationContext()
                        .checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                //只在权限状态变化时上报
                if (state != lastBluetoothPermissionState) {
                    lastBluetoothPermissionState = state;
                    permissionState = new PermissionState(BleBindPermission.BLUETOOTH_PERMISSION,
                            state == PackageManager.PERMISSION_GRANTED);
                }
            }
            if (permissionState != null) {
                Request request = new Request();
                Map<Object, Object> params = new HashMap<>();
                params.put("permission", JsonHelper.getInstance().toJson(permissionState));
                request.setParams(params);
                // Fire-and-forget: the Flutter reply is ignored.
                bleBindFlutterApi.notifyPermissionChange(request, response -> {
                    //ignore
                });
            }
        }
    };

    /**
     * Non-null means the single connection slot is taken. connectDevice sets it and
     * disConnectDevice clears it. It is not cleared when a connect attempt fails, so a later
     * connectDevice gets CONNECTION_ALREADY_OCCUPIED until disConnectDevice runs.
     */
    private @Nullable
    ConnectMessage connectMessage;

    /**
     * Last BLUETOOTH_CONNECT check result, seeded in onAttachedToEngine. The receiver compares
     * against it so that only real changes are reported. Below Android 12 it keeps its default and
     * is never read.
     */
    private int lastBluetoothPermissionState;

    /**
     * Runs the body and turns any exception into an UNKNOWN_ERROR reply carrying the exception
     * text. A body that succeeds must answer the callback itself.
     */
    private static void tryLogic(SuccessCallback<Response> callback, Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            e.printStackTrace();
            callback.success(createResult(UNKNOWN_ERROR, e.toString()));
        }
    }

    @Nullable
    private ZGHBDevice findConnectDevice(String connectAddress){
        for (ZGHBDevice dev : searchDevices) {
            if (dev.getMacAddress().equals(connectAddress))
                return dev;
        }
        for (ZGHBDevice dev : flushDevices) {
            if (dev.getMacAddress().equals(connectAddress))
                return dev;
        }
        return null;
    }

    private void flushSearchDevices() {
        // Iterating the CopyOnWriteArrayList gives a fixed snapshot. The whole map, collect and
        // send chain runs synchronously on the handler's main thread.
        Observable.fromIterable(searchDevices)
                .map(FlutterBleSearchDevice::new)
                .toList()
                .subscribe(item -> {
                    String searchDevicesJson = JsonHelper.getInstance().toJsonList(item);
                    Request request = new Request();
                    Map<Object, Object> params = new HashMap<>();
                    Log.i(TAG, "flushSearchDevices: "+searchDevicesJson);
                    params.put("searchDevices", searchDevicesJson);
                    request.setParams(params);
                    bleBindFlutterApi.notifyDeviceScan(request, response -> {
                        //ignore
                    });
                    //更新目前设备信息
                    flushDevices.clear();
                    flushDevices.addAll(searchDevices);
                    // 是否为立即上报返回
                    if (!isImmediatelyReport()) {
                        searchDevices.clear();
                    }
                    // Reschedules itself, so reports keep coming until stopScan or engine detach
                    // removes the pending message.
                    notifyDelayReport();
                });
    }


    /**
     * Drops all pending write listeners, the MAC's sequence counter and the library connection.
     * connectMessage itself is left set; disConnectDevice clears it right after this call.
     */
    private void internalDisconnect() {
        if (connectMessage != null) {
            connectMessage.callback.clearCallbacks();
            sequenceUtils.removeByteSeq(connectMessage.mac);
            ZGBleLibExpand.getInstance()
                    .clearConnection(activityPluginBinding.getActivity().getApplication(), connectMessage.connection);
        }
    }

    private boolean isImmediatelyReport() {
        return flushHandler.hasMessages(IMMEDIATELY_REPORT_WHAT);
    }

    /**
     * Removing the pending report first keeps at most one report queued. For example, with
     * flushTime 7000 a call at t=2000 inside the fast window schedules the next report for t=3000;
     * once message 15 has gone, the next report is scheduled 7000 ms later.
     */
    private void notifyDelayReport() {
        flushHandler.removeMessages(5);
        int time = isImmediatelyReport() ? 1000 : flushTime;
        flushHandler.sendEmptyMessageDelayed(5, time);
    }

    private void registerPermissionState(FlutterPlugin.FlutterPluginBinding binding) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(CHECK_BLUETOOTH_PERMISSION_STATE_ACTION);
        Context context = binding.getApplicationContext();
        // The overload that takes receiver flags exists only from API 33 (TIRAMISU), so older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(permissionStateChangeCallback, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(permissionStateChangeCallback, intentFilter);
        }
    }


    /**
     * Scan handlers are attached to the shared BoardHandlerManager from ServiceLocator. startScan
     * adds searchCallback there and stopScan removes it.
     */
    BoardHandlerManager getDisBoardServer() {
        return ServiceLocator.getService(BoardHandlerManager.class);
    }

    /**
     * Returns true only when the device was added. A MAC already present, compared without case,
     * leaves the stored entry unchanged.
     */
    public boolean addToHistoryIfNotExists(ZGHBDevice dev){

        for (ZGHBDevice device : historyDevices) {
            if (device.getMacAddress().equalsIgnoreCase(dev.getMacAddress())){
                return false;
            }
        }
        historyDevices.add(dev);
        return true;
    }

    @Override
    public void connectDevice(final Request request, final SuccessCallback<Response> callback) {
        // Only one connection is allowed. This check runs before tryLogic, so an occupied slot is
        // answered without touching any params.
        if (connectMessage != null) {
            callback.success(createResult(CONNECTION_ALREADY_OCCUPIED, "There is already a device connected"));
            return;
        }
        tryLogic(callback, () -> {
            // Params: "mac" (required), "connectDeviceType" and "timeout" (optional). A missing
            // "mac" throws inside tryLogic and is answered as UNKNOWN_ERROR.
            String connectAddress = request.getParams().get("mac").toString();
            Object connectDeviceType = request.getParams().get("connectDeviceType");
            Object connectTimeoutObj = request.getParams().get("timeout");
            ScanResult scanResult = null;
            // SIG mesh devices come from SigBindDeviceService's scan list. Every other type,
            // including the default when the key is absent, is looked up in this class's own scan
            // lists.
            if (CONNECT_DEVICE_TYPE_SIG_MESH.equals(connectDeviceType)) {//sig mesh 设备连接
                ZGSigMeshApi.ExtendedBluetoothDevice sigMeshDevice = ServiceLocator.getService(SigBindDeviceService.class).getScanDevice(connectAddress);
                if(null!=sigMeshDevice) {
                    scanResult = sigMeshDevice.getScanResult();
                }
            } else {//ble 设备连接 spp设备
                BaseDevice baseDevice = findConnectDevice(connectAddress);
                if (baseDevice != null) {
                    scanResult = baseDevice.getResult();
                }
            }
            if (scanResult == null) {
                callback.success(createResult(CONNECTED_DEVICE_NOT_EXIST, "Unknown connected device information"));
                return;
            }
            HBConnection connection = ZGBleLibExpand.getInstance()
                    .createConnection(activityPluginBinding.getActivity().getApplication(), scanResult);
            // The dispatcher is attached before connecting, so notifications from the first moment
            // go through it. writeData later adds per-request listeners to it.
            CallbackDispatcher callbackDispatcher = new CallbackDispatcher();
            connection.setReceiveCallback(callbackDispatcher);
            connectMessage = new ConnectMessage(connection, connectAddress, callbackDispatcher,scanResult);
            //默认超时时间是10s
            long connectTimeout = connectTimeoutObj == null ? 10000L : (long) Double.parseDouble(connectTimeoutObj.toString());
            // The timeout defaults to 10000 ms. It is parsed as a double and truncated, so
            // "15000.0" becomes 15000. The callback is answered only from the library's result:
            // success on true, CONNECTED_DEVICE_FAILED on false.
            ZGBleLibExpand.getInstance()
                    .connectWithTimeout(activityPluginBinding.getActivity().getApplication(), scanResult, connection, connectTimeout, (result) -> {
                                callback.success(result ? successResult() : createResult(CONNECTED_DEVICE_FAILED, ""));
                            }
                    );
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void disConnectDevice(final Request request, final SuccessCallback<Response> callback) {
        // Disconnecting with no connection is treated as success, so the call can be repeated
        // safely.
        if (connectMessage == null) {
            callback.success(successResult());
            return;
        }
        tryLogic(callback, () -> {
            internalDisconnect();
            connectMessage = null;
            callback.success(successResult());
        });
    }

    @Override
    public void getBindNeedPermissions(final Request request, final SuccessCallback<Response> callback) {
        // Builds five states in a fixed order: Bluetooth switch, Wi-Fi switch, location
        // permission, location service, Bluetooth runtime permission. They are returned as one
        // JSON list in the response data.
        PermissionState bluetoothPermission = new PermissionState(BleBindPermission.BLUETOOTH_SWITCH,
                BluetoothAdapter.getDefaultAdapter().isEnabled());
        WifiManager wifiManager = (WifiManager) activityPluginBinding.getActivity()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        PermissionState wifiPermission = new PermissionState(BleBindPermission.WIFI_SWITCH, wifiManager.isWifiEnabled());
        PermissionState locationPermission = new PermissionState(BleBindPermission.LOCATION,
                ContextCompat.checkSelfPermission(activityPluginBinding.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED);
        LocationManager locationManager = (LocationManager) activityPluginBinding.getActivity()
                .getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        PermissionState locationService = new PermissionState(BleBindPermission.LOCATION_SERVER, gpsStatus || networkStatus);
        boolean result;
        // BLUETOOTH_CONNECT only exists as a runtime permission from Android 12, so older versions
        // report it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            result = ContextCompat.checkSelfPermission(activityPluginBinding.getActivity(), Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            result = true;
        }
        PermissionState bluetoothPermissionState = new PermissionState(BleBindPermission.BLUETOOTH_PERMISSION, result);
        callback.success(successResultWithData(JsonHelper.getInstance().toJsonList(Arrays.asList(bluetoothPermission, wifiPermission, locationPermission
                , locationService, bluetoothPermissionState))));
    }

    @Override
    public void getCurrentConnectInfo(Request request, SuccessCallback<Response> callback) {
        // With no connection the info carries a null MAC, built with the one-argument constructor.
        // Otherwise it carries the MAC and the live connection state.
        FlutterConnectInfo connectInfo = connectMessage == null ? new FlutterConnectInfo(null)
                : new FlutterConnectInfo(connectMessage.mac, connectMessage.isConnected());
        callback.success(successResultWithData(JsonHelper.getInstance().toJson(connectInfo)));
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The cast assumes the host activity is a FlutterActivity. Observing its lifecycle is what
        // makes onResume below get called.
        activityPluginBinding = binding;
        //在androidx下面使用
        ((FlutterActivity) binding.getActivity()).getLifecycle().addObserver(this);
    }


    @Override
    public void onAttachedToEngine(final FlutterPlugin.FlutterPluginBinding binding) {
        // Order matters: the Flutter API and the host channel exist before the receiver is
        // registered, because the receiver sends through bleBindFlutterApi.
        bleBindFlutterApi = new BleBindFlutterApi(binding.getBinaryMessenger());
        BleBindHostApi.setUp(binding.getBinaryMessenger(), this);
        registerService(BleBindDeviceServer.class, this);
        registerPermissionState(binding);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Seeds the baseline, so the first custom check after start reports only if the
            // permission has changed since the engine attached.
            lastBluetoothPermissionState = binding.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        }

    }

    @Override
    public void onDetachedFromActivity() {
        //在androidx下面使用
        ((FlutterActivity) activityPluginBinding.getActivity()).getLifecycle().removeObserver(this);
        activityPluginBinding = null;
        if (connectMessage != null) {
            connectMessage.connection.disconnect();
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(final FlutterPlugin.FlutterPluginBinding binding) {
        // Removes every pending message, both the scheduled report and the fast-window marker, so
        // no report fires after detach.
        flushHandler.removeCallbacksAndMessages(null);
        unRegisterService(BleBindDeviceServer.class);
        binding.getApplicationContext().unregisterReceiver(permissionStateChangeCallback);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Granting a permission sends no system broadcast. So each resume, for example after
        // returning from app settings, sends the custom action to the receiver, which compares it
        // with lastBluetoothPermissionState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activityPluginBinding.getActivity().sendBroadcast(new Intent(CHECK_BLUETOOTH_PERMISSION_STATE_ACTION));
        }
    }

    @Override
    public void providePlatformPlugin(Activity activity, io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        // Adding the plugin to the engine makes Flutter call onAttachedToEngine, and
        // onAttachedToActivity once an activity is bound.
        flutterEngine.getPlugins().add(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestBindPermissions(Request request, SuccessCallback<Response> callback) {
        // The "bindPermissions" param must be the exact name of a BleBindPermission constant.
        BleBindPermission permissions = BleBindPermission.valueOf(request.getParams().get("bindPermissions").toString());
        Response result;
        switch (permissions) {
            case BLUETOOTH_SWITCH:
                //如果拥有了连接权限就直接启动蓝牙
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(activityPluginBinding.getActivity(),
                                Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                    // Without BLUETOOTH_CONNECT on Android 12 and up, the enable request is not
                    // launched and -10 is returned.
                    result = createResult(-10, "Miss permission " +
                            "BLUETOOTH_CONNECT");
                    break;
                }
                // The success reply only means the enable prompt was launched. The actual switch
                // change reaches Flutter through the receiver's Bluetooth state broadcast.
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                activityPluginBinding.getActivity().startActivity(intent);
                result = successResult();
                break;
            case WIFI_SWITCH:
                result = createResult(-10, "This permission processing is not supported");
                break;
            case LOCATION_SERVER:
                // Request codes 12 and 13 are not read in this class. The outcome reaches Flutter
                // later, through the provider-change broadcast or a new getBindNeedPermissions
                // call, not through this reply.
                activityPluginBinding.getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 12);
                result = successResult();
                break;
            case LOCATION:
                activityPluginBinding.getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 13);
                result = successResult();
                break;
            case BLUETOOTH_PERMISSION:
                // Below Android 12 there is nothing to request, so the reply is success right
                // away.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    result = successResult();
                    break;
                }
                String[] bluetoothPermission = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                // The listener is registered before the request is made, so it can never miss the
                // result. This branch returns without replying; the listener answers the callback.
                activityPluginBinding.addRequestPermissionsResultListener(new PluginRegistry.RequestPermissionsResultListener() {
                    boolean handled = false;

                    @Override
                    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        // Ensures the Flutter callback is answered at most once while the listener
                        // stays registered during the delayed removal; results of other requests
                        // (such as the location request, code 13) pass by.
                        if (handled || requestCode != 10) {
                            return false;
                        }
                        handled = true;
                        // Code 10 matches the request below, and grantResults follow the array
                        // order: index 0 is BLUETOOTH_CONNECT and index 1 is BLUETOOTH_SCAN. An
                        // interrupted request delivers empty arrays and takes the denied branch.
                        if (requestCode == 10) {
                            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager
                                    .PERMISSION_GRANTED) {
                                //给了蓝牙连接权限
                                callback.success(successResult());
                            } else {
                                // After a denial, a false rationale flag means the system will no
                                // longer show the dialog. The user is then sent to this app's
                                // details page in settings, and the reply is still
                                // PERMISSION_DENIED.
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(activityPluginBinding.getActivity(), Manifest.permission.BLUETOOTH_CONNECT)) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", activityPluginBinding.getActivity().getPackageName(), null));
                                    activityPluginBinding.getActivity().startActivity(intent);
                                }
                                callback.success(createResult(-10, "PERMISSION_DENIED"));
                            }
                            //延迟移除监听
                            App.getHandler().postDelayed(() -> unregisterSelf(), 1000);
                        }
                        // Reaching this line means the code is 10, so it returns true and claims
                        // the result for this listener.
                        return requestCode == 10;
                    }

                    private void unregisterSelf() {
                        activityPluginBinding.removeRequestPermissionsResultListener(this);
                    }
                });
                ActivityCompat.requestPermissions(activityPluginBinding.getActivity(), bluetoothPermission, 10);
                return;
            default:
                return;
        }
        callback.success(result);
    }

    @Override
    public void startScan(Request request, SuccessCallback<Response> callback) {
        tryLogic(callback, () -> {

            // The value may arrive as a decimal number, so it is parsed as a double and truncated,
            // e.g. "3000.0" gives 3000 ms. Without it, the previous flushTime stays in use.
            Object flushTimeObj = request.getParams().get("flushTime");
            if (flushTimeObj != null) {
                flushTime = (int) Double.parseDouble(flushTimeObj.toString());
            }

            getDisBoardServer().addHandler(searchCallback);
            // Both lists are cleared, so a new scan starts empty and findConnectDevice sees only
            // devices from this scan.
            flushDevices.clear();
            searchDevices.clear();
            // Queuing it before notifyDelayReport makes the first report come after 1000 ms, not
            // after flushTime.
            flushHandler.sendEmptyMessageDelayed(IMMEDIATELY_REPORT_WHAT, 7000);
            notifyDelayReport();
            callback.success(successResult());
        });
    }

    @Override
    public void stopScan(Request request, SuccessCallback<Response> callback) {
        // Drops the pending report without a final flush. searchDevices and flushDevices keep
        // their contents, so connectDevice still works after scanning stops.
        flushHandler.removeCallbacksAndMessages(null);
        getDisBoardServer().removeHandler(searchCallback);
        callback.success(successResult());
    }

    @Override
    public void writeData(Request request, SuccessCallback<Response> callback) {
        // Writes need a live connection. A slot that is held but whose connection has dropped also
        // gets DEVICE_NOT_CONNECTED.
        if (connectMessage == null || !connectMessage.isConnected()) {
            callback.success(createResult(DEVICE_NOT_CONNECTED, "Device not connect"));
            return;
        }
        WriteResponseCallback responseListener = null;
        try {
            Byte byteSeq = sequenceUtils.nextByteSeq(connectMessage.mac);
            // Parsed as a double and then cast to byte, so values above 127 wrap. For example
            // "161.0" gives 161 and then -95. WriteResponseCallback widens it to int -95 and casts
            // it back to byte when matching replies, so the match still works.
            byte cmdId = (byte) Double.parseDouble(request.getParams().get("cmdId").toString());
            String hex = request.getParams().get("hex").toString();
            boolean haveRsp = Boolean.parseBoolean(request.getParams().get("haveRsp").toString());
            HBConnection connection = connectMessage.connection;
            // The response listener is added before the write is sent, so a reply that arrives
            // quickly is not lost. The timeout, 15000 ms by default, starts counting at
            // construction.
            if (haveRsp) {
                Object timeOutObj = request.getParams().get("timeOut");
                if (timeOutObj != null) {
                    responseListener = new WriteResponseCallback(callback, cmdId, (int) Double.parseDouble(timeOutObj.toString()));
                } else {
                    responseListener = new WriteResponseCallback(callback, cmdId);
                }
                connectMessage.callback.addCallback(responseListener);
            }
            // A null result from hexToBytes is sent as an empty payload below.
            byte[] bytes = HexUtil.hexToBytes(hex);
            //将之前的追加到最新的列表
            for (int i = 0; i < searchDevices.size(); i++) {
                // Merges the current scan list into the history before the lookup, so the lookup
                // can use the newest advertisement that has been kept for this MAC.
                addToHistoryIfNotExists(searchDevices.get(i));
            }
            //更新一下最新的
            ScanResult scanResult = null;
            // History MACs are unique without case, so at most one entry matches. If none matches,
            // the ScanResult captured at connect time is used.
            for (int i = 0; i < historyDevices.size(); i++) {
                ZGHBDevice device = historyDevices.get(i);
                if (device.getMacAddress().equalsIgnoreCase(connectMessage.mac)) {
                    scanResult = device.getResult();
                }
            }
            if(scanResult==null){//如果历史里面没有的话 用连接时的
                scanResult = connectMessage.scanResult;
            }

            // Any failure, including a false return here, goes to the catch block. With haveRsp
            // set, success is answered later by WriteResponseCallback, on reply or timeout.
            boolean written = ZGBleLibExpand.getInstance().writeData(scanResult, byteSeq, cmdId, bytes == null ?
                    new byte[0] : bytes, connection, false);
            if (!written) throw new RuntimeException("write failed");
            if (!haveRsp) {
                //不等回包直接返回成功
                callback.success(successResult());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing the listener cancels its timeout and removes it from the dispatcher, so
            // the callback gets only this REQUEST_WRITE_FAILED reply.
            if (responseListener != null) {
                responseListener.release();
            }
            callback.success(createResult(REQUEST_WRITE_FAILED, "BLE Write failed"));
        }
    }


    @Keep
    enum BleBindPermission {
        BLUETOOTH_SWITCH, WIFI_SWITCH, LOCATION, LOCATION_SERVER, BLUETOOTH_PERMISSION,
    }

    @Keep
    static class PermissionState {
        BleBindPermission bindPermissions;
        boolean enable;

        public PermissionState(BleBindPermission bindPermissions, boolean enable) {
            this.bindPermissions = bindPermissions;
            this.enable = enable;
        }
    }

    /**
     * State of the single active connection. scanResult is the advertisement captured at connect
     * time, used by writeData when the history has no entry for the MAC.
     */
    private static class ConnectMessage {
        private final HBConnection connection;
        private final CallbackDispatcher callback;
        private final String mac;
        private final ScanResult scanResult;

        public ConnectMessage(HBConnection connection,
                              String mac, CallbackDispatcher callback, ScanResult scanResult) {
            this.connection = connection;
            this.mac = mac;
            this.callback = callback;
            this.scanResult = scanResult;
        }

        boolean isConnected() {
            return connection.isConnected();
        }
    }

    /**
     * Set as the connection's only receive callback, it forwards each notification and read to
     * every registered listener. Iterating over a copy lets listeners be added or removed while a
     * dispatch is in progress.
     */
    private static class CallbackDispatcher implements ReceiveCallback {
        private Set<ReceiveCallback> callbacks = new HashSet<>();

        public void addCallback(ReceiveCallback callback) {
            callbacks.add(callback);
        }

        public void clearCallbacks() {
            callbacks.clear();
        }

        public void removeCallback(ReceiveCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void onCharacteristicChanged(UUID uuid, byte[] newValue) {
            for (ReceiveCallback callback : new HashSet<>(callbacks)) {
                callback.onCharacteristicChanged(uuid, newValue);
            }
        }

        @Override
        public void onCharacteristicRead(UUID uuid, byte[] value) {
            for (ReceiveCallback callback : new HashSet<>(callbacks)) {
                callback.onCharacteristicRead(uuid, value);
            }
        }
    }

    /**
     * Waits for one reply whose command id matches, or for a timeout, and answers the write's
     * callback exactly once. It is an inner class because release reaches the outer
     * connectMessage.
     */
    private class WriteResponseCallback implements ReceiveCallback {
        private final int cmdId;
        private SuccessCallback<Response> responseListener;
        private boolean finished = false;
        private LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
        private Handler timeoutHandler;

        public WriteResponseCallback(SuccessCallback<Response> responseListener, int cmdId) {
            this(responseListener, cmdId, 15000);
        }

        public WriteResponseCallback(SuccessCallback<Response> responseListener, int cmdId, int timeoutMs) {
            this.responseListener = responseListener;
            this.cmdId = cmdId;
            // Timeout and response both run on this main-looper handler, so they are never handled
            // at the same time. Whichever comes first calls release, which also cancels the other
            // one's queued work.
            timeoutHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            timeoutHandler.postDelayed(() -> onTimeout(responseListener), timeoutMs);
        }

        private void onTimeout(SuccessCallback<Response> responseListener) {
            // A reply that was already handled set finished, so a late timeout does nothing.
            if (finished) return;
            if (responseListener != null) {
                responseListener.success(createResult(RESPONSE_TIME_OUT, "time out"));
            }
            release();
        }

        private void onResponse(String data) {
            if (responseListener != null) {
                responseListener.success(successResultWithData(data));
            }
            release();
        }

        /**
         * Safe to call more than once. Clearing the handler drops a second matching reply that is
         * already posted, and the dispatcher stops forwarding to this listener.
         */
        public void release() {
            finished = true;
            responseListener = null;
            if (connectMessage != null) {
                connectMessage.callback.removeCallback(this);
            }
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onCharacteristicChanged(UUID uuid, byte[] newValue) {
            if (finished) return;
            //取出对应的回包
            UpperTransportLayer transport = decoder.getTransport(newValue);
            // Notifications go through this listener's own decoder. Results with no transport, or
            // with a transport for another command id, are ignored, and waiting continues.
            if (transport != null) {
                if (transport.getCmdId() == (byte) cmdId) {
                    //处理对应的回包分发
                    if (responseListener != null) {
                        // The payload is turned into hex here, but it is delivered on the main
                        // thread. Only the first posted response answers, because release clears
                        // the rest.
                        String data = HexUtil.bytesToHex(transport.getPayload());
                        //在mainThread中回调
                        timeoutHandler.post(() -> onResponse(data));
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(UUID uuid, byte[] value) {

        }
    }

}

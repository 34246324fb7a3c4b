/*
 * Connects the app's Flutter side to Bluetooth LE lights through a ZGHBDeviceHandler. Flutter
 * calls arrive through BleDevicesManagerApi: they load the known devices, start and stop scanning,
 * connect and disconnect, and run firmware updates. Commands from MagicHome2SendCommand go out as
 * GATT writes. Packets from the devices come back through onArrival and are sent on as state
 * updates or responses. Most calls share three maps: deviceInfos (MAC to id), cacheStateData (the
 * last reported state, used to drop repeats) and waitConnectResultCallbacks (callers queued on a
 * connect that is still running). onAttachedToEngine must run before any other method, because it
 * creates flutterApi and deviceHandler.
 */
package com.welrerio.magichome2.server.devicemanager.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import androidx.arch.core.util.Function;
import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.handler.zghb.OTACallback;
import com.welrerio.hagallbjarkan.handler.zghb.OTAException;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceHandler;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBReceiveCallback;
import com.welrerio.magichome2.ble.ZGBleLibExpand;
import com.welrerio.magichome2.server.devicemanager.DeviceManagerServer;
import com.welrerio.magichome2.server.devicemanager.OtaUtil;
import com.welrerio.magichome2.server.devicemanager.ble.BleMessages.BleDevicesManagerApi;
import com.welrerio.magichome2.server.devicemanager.ble.BleMessages.BleDevicesManagerFlutterApi;
import com.welrerio.magichome2.server.devicemanager.ble.BleMessages.CallParams;
import com.welrerio.magichome2.server.devicemanager.ble.BleMessages.DeviceResult;
import com.welrerio.magichome2.server.devicemanager.ble.BleMessages.SuccessCallback;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.MagicHome2SendCommand;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.CommInfo;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.DeviceAgreementBean;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.DeviceStateUpdateAgreementBean;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.PushCommandResult;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.Result;

import io.flutter.embedding.engine.FlutterEngine;

import app.network.JsonHelper;

import bytes.HexUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import service.CommandHandler;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

@Keep
public class BleDeviceManagerServer implements FlutterPlugin, BleDevicesManagerApi, Subscriber, CommandHandler, DeviceManagerServer, ActivityAware {
    private static final String TAG = "BleDeviceManagerServer";

    /**
     * Opcode whose payload is UTF-8 JSON carrying a "code" and a hex "payload" of state bytes; see
     * onArrival.
     */
    private static final byte DEVICE_UPLOAD_OPCODE = 0x0c;
    /**
     * Opcode whose payload is already the raw state bytes, passed on without decoding.
     */
    private static final byte DEVICE_UPLOAD2_OPCODE = 0x16;
    /**
     * Result codes returned in DeviceResult.code; 0 always means success and -1 or -99 mean a
     * caught exception.
     */
    private static final long PARAMS_MISS = 5;
    private static final long UNKNOWN_DEVICE_INFO = 10;
    private static final long CONNECT_FAILED = 15;
    /**
     * Message id of the repeating scanner-state report on the main-looper handler.
     */
    private static final int WHAT_REPORT_SCANNER_STATE = 0x37;

    /**
     * Known devices keyed by MAC. updateDevices replaces the whole map, and lookups by id scan its
     * values one by one.
     */
    private Map<String, BleDeviceInfo> deviceInfos = new HashMap<>();
    /**
     * Last status and state bytes sent to Flutter for each MAC. onReceiveDeviceStateEvent skips a
     * notification when both match, and start clears the map so the first event after a start is
     * always sent.
     */
    private Map<String, Pair<Status, byte[]>> cacheStateData = new HashMap<>();

    private BleDevicesManagerFlutterApi flutterApi;
    private ZGHBDeviceHandler deviceHandler;
    /**
     * Scan filter added only when start gets a reportInterval; it records that scan results are
     * reaching this object.
     */
    private BaseHandler checkScannerWorking;

    /**
     * True between start and stop; the Bluetooth receiver pauses or restarts deviceHandler only
     * while this is set.
     */
    private boolean isStart = false;
    /**
     * Set by the first scan result that reaches checkScannerWorking; nothing in this class sets it
     * back to false, so each report after that says true.
     */
    private boolean isWorking = false;
    /**
     * Report period in milliseconds; 0 turns the report loop off and is what stop writes.
     */
    private int mReportInterval;
    private Handler handler;

    public BleDeviceManagerServer() {
        // A WHAT_REPORT_SCANNER_STATE message sends {"hasReceiveScanResult": isWorking} to Flutter
        // and then schedules the next one, so reports repeat every mReportInterval until stop
        // removes the message and zeroes the interval. Returning false lets the Handler's own
        // handleMessage run as well.
        handler = HandlerCompat.createAsync(Looper.getMainLooper(), msg -> {
            if (msg.what == WHAT_REPORT_SCANNER_STATE) {
                CallParams callParams = new CallParams();
                HashMap<Object, Object> params = new HashMap<>();
                params.put("hasReceiveScanResult", isWorking);
                callParams.setParams(params);
                flutterApi.reportScanResultState(callParams, result -> {
                });
                sendReportScannerStateMsgDelay();
            }
            return false;
        });
        checkScannerWorking = new BaseHandler() {
            @Override
            public boolean onFilter(byte[] data, ScanResult scanResult) {
                // Any scan result passed to this filter is enough to count the scanner as working.
                isWorking = true;
                return false;
            }
        };
    }

    /**
     * Needed for the Activity in fixDeviceFirmware and for UI-thread status updates; it is null
     * when no activity is attached.
     */
    private ActivityPluginBinding activityPluginBinding;

    /**
     * A key is present only while a connect to that MAC is running; its list holds every caller
     * waiting for that connect's result. The resultCallback removes the key, and so does a connect
     * that fails to start.
     */
    private Map<String, List<Function<HBConnection, Object>>> waitConnectResultCallbacks = new ConcurrentHashMap<>();

    @Keep
    static class BleDeviceInfo {
        String mac;
        long id;
    }


    /**
     * Follows the adapter being switched on and off: it pauses deviceHandler on STATE_OFF and
     * starts it again on STATE_ON, but only after start and before stop.
     */
    private BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to 0, which matches neither case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (isStart) {
                            deviceHandler.pause();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (isStart) {
                            deviceHandler.start();
                        }
                        break;
                }
            }
        }
    };

    static DeviceResult createSuccessResult() {
        DeviceResult result = new DeviceResult();
        result.setCode(0L);
        return result;
    }

    static DeviceResult createFailedResult(long code, String msg) {
        DeviceResult result = new DeviceResult();
        result.setCode(code);
        result.setMsg(msg);
        return result;
    }

    /**
     * Adding the plugin to the engine makes the engine call onAttachedToEngine, which sets up
     * everything else.
     */
    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(this);
    }

    /**
     * The order sets up flutterApi and deviceHandler before Bluetooth broadcasts can arrive; every
     * other method in this class uses these two fields.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        flutterApi = new BleDevicesManagerFlutterApi(flutterPluginBinding.getBinaryMessenger());
        MagicHome2SendCommand.getInstance().addCommandHandler(this);
        BleDevicesManagerApi.setUp(flutterPluginBinding.getBinaryMessenger(), this);
        initDeviceHandler(flutterPluginBinding.getApplicationContext());
        registerService(BleDeviceManagerServer.class, this);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        flutterPluginBinding.getApplicationContext().registerReceiver(bluetoothBroadcastReceiver, filter);
    }

    /**
     * Reads a field declared directly on deviceHandler's runtime class, using reflection;
     * getDeclaredField does not search superclasses. Any failure is printed and gives null, and
     * the unchecked cast fails only when the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    private <T> T getDeviceHandlerField(String fieldName) {
        try {
            Field field = deviceHandler.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object res = field.get(deviceHandler);
            return (T) res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Passes the request to internalConnectDevice with a wrapper that returns whatever the
     * caller's callback returns; needCreate is passed along.
     */
    private void hackConnectDevice(String mac, boolean needCreate, Function<HBConnection, Object> callback) {
        internalConnectDevice(mac, needCreate, new Function<HBConnection, Object>() {
            @Override
            public Object apply(HBConnection hbConnection) {
                return callback.apply(hbConnection);
            }
        });
    }

    /**
     * deviceInfos is usually empty at this point, so the MAC list starts empty until updateDevices
     * calls updateMacList.
     */
    private void initDeviceHandler(Context context) {
        deviceHandler = new ZGHBDeviceHandler(new ArrayList(deviceInfos.keySet()), context);
        // Subscribes this object to opcodes 0x00 through 0xfe, 255 values, so onArrival gets both
        // upload opcodes and every response opcode in that range; 0xff is not subscribed.
        for (int i = 0; i < 0xff; i++) {
            deviceHandler.subscribe(i, this);
        }
        deviceHandler.addEvent(this);
        deviceHandler.start();


    }

    /**
     * Gets a connection for mac and gives it to callback, or gives null on failure. If the device
     * is already connected, the callback runs at once on the caller's thread. If a connect is
     * already running, the callback joins that connect's queue. Otherwise a new queue is stored
     * and one connect starts, so each MAC has at most one connect from here at a time.
     */
    private void internalConnectDevice(String mac, boolean needCreate, Function<HBConnection, Object> callback) {
        try {
            ZGBleLibExpand.ConnectInfo connectInfo = ZGBleLibExpand.getInstance().getConnectionInfo(deviceHandler, mac);
            if (connectInfo != null && connectInfo.getState() == ZGBleLibExpand.ConnectState.CONNECTED) {
                callback.apply(connectInfo.getConnection());
                return;
            }
            List<Function<HBConnection, Object>> functions = waitConnectResultCallbacks.get(mac);
            if (functions != null) {
                functions.add(callback);
                return;
            }
            functions = new ArrayList<>();
            functions.add(callback);
            waitConnectResultCallbacks.put(mac, functions);

            ZGBleLibExpand.ResultCallback resultCallback = new ZGBleLibExpand.ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    List<Function<HBConnection, Object>> callbacks = waitConnectResultCallbacks.get(mac);
                    if (callbacks != null) {
                        for (Function<HBConnection, Object> connectCallback : callbacks) {
                            // The boolean result is not used: each waiter looks up the connection
                            // again and gets it only if its state is CONNECTED right now,
                            // otherwise null.
                            ZGBleLibExpand.ConnectInfo connectInfo = ZGBleLibExpand.getInstance().getConnectionInfo(deviceHandler, mac);
                            HBConnection connection = null;
                            if (connectInfo != null) {
                                connection = connectInfo.getConnection();
                            }
                            if (connectInfo == null || connectInfo.getState() != ZGBleLibExpand.ConnectState.CONNECTED) {
                                connection = null;
                            }
                            connectCallback.apply(connection);
                        }
                        // The queue is removed only after every waiter has run, so the next
                        // request for this MAC starts a new connect.
                        callbacks = waitConnectResultCallbacks.remove(mac);
                        if (callbacks != null) {
                            callbacks.clear();
                        }
                    }
                }
            };


            ZGHBDevice device = ZGBleLibExpand.getInstance().getDevice(deviceHandler, mac);

            // Uses the application context, so a connect does not depend on any Activity;
            // ConnectStateListener forwards later connect and disconnect changes for this MAC.
            ZGBleLibExpand.getInstance().connectDevice(App.getInstance().getApplicationContext(), deviceHandler, mac,
                    resultCallback, new ConnectStateListener(mac), new ZGHBReceiveCallback(device, deviceHandler));
        } catch (Exception e) {
            e.printStackTrace();
            // A connect that failed to start drops the queue it stored, so the next request for
            // this MAC starts a fresh connect instead of waiting on one that never runs.
            waitConnectResultCallbacks.remove(mac);
            // The caller gets null, the same result as a failed connect.
            callback.apply(null);
        }
    }


    /**
     * Replies to Flutter only once the connect finishes. PARAMS_MISS means there is no id,
     * UNKNOWN_DEVICE_INFO means no device has that id, CONNECT_FAILED means the connect failed,
     * and -1 means a thrown exception such as an id that is not a number. On success the device's
     * current state is pushed through onReceiveDeviceStateEvent, so it is sent only if it differs
     * from the cache.
     */
    @Override
    public void connectDevice(@NonNull CallParams arg, @NonNull SuccessCallback<DeviceResult> callback) {
        DeviceResult result = new DeviceResult();
        try {
            Object id = arg.getParams().get("id");
            if (id == null) {
                result.setCode(PARAMS_MISS);
                result.setMsg("id is null");
                callback.success(result);
                return;
            }
            // The id must be an integer string: 42 or "42" works, but "42.0" throws and the reply
            // is -1.
            BleDeviceInfo info = findDevice(Long.parseLong(id.toString()));
            if (info == null) {
                result.setCode(UNKNOWN_DEVICE_INFO);
                result.setMsg("Can't find device info by id: " + id);
                callback.success(result);
                return;
            }
            hackConnectDevice(info.mac, true, new Function<HBConnection, Object>() {
                @Override
                public Object apply(HBConnection connection) {
                    if (connection != null) {
                        result.setCode(0L);
                        ZGHBDevice device = ZGBleLibExpand.getInstance().getDevice(deviceHandler, info.mac);
                        onReceiveDeviceStateEvent(device);
                    } else {
                        result.setCode(CONNECT_FAILED);
                        result.setMsg("connect failed");
                    }
                    callback.success(result);
                    return null;
                }
            });
        } catch (Exception e) {
            result.setCode(-1L);
            result.setMsg(e.getMessage());
            callback.success(result);
        }
    }

    /**
     * Disconnects the device with the given id. An id that matches no device still succeeds. With
     * no known devices the id is never parsed, so even a non-numeric id succeeds. When it is
     * parsed and is not a number, the reply is -99.
     */
    @Override
    public void disconnectDevice(@NonNull CallParams arg, @NonNull SuccessCallback<DeviceResult> callback) {
        DeviceResult result;
        Object id = arg.getParams().get("id");
        if (id != null) {
            try {
                for (BleDeviceInfo info : deviceInfos.values()) {
                    if (info.id == Long.parseLong(id.toString())) {
                        ZGBleLibExpand.getInstance().disconnectDevice(deviceHandler, info.mac);
                        break;
                    }
                }
                result = createSuccessResult();
            } catch (Exception e) {
                e.printStackTrace();
                result = createFailedResult(-99L, "");
            }
        } else {
            result = createFailedResult(PARAMS_MISS, "");
        }
        callback.success(result);
    }

    /**
     * Expects "devices" as a JSON array of objects with mac and id. It replaces the whole
     * known-device set and sends the new MAC list to deviceHandler; without "devices" it fails
     * with PARAMS_MISS and a null message.
     */
    @Override
    public void updateDevices(@NonNull CallParams arg, @NonNull SuccessCallback<DeviceResult> callback) {
        DeviceResult result;
        Object devicesInfo = arg.getParams().get("devices");
        if (devicesInfo == null) {
            result = createFailedResult(PARAMS_MISS, null);
        } else {
            List<BleDeviceInfo> list = JsonHelper.getInstance().parseList(devicesInfo.toString(), BleDeviceInfo.class);
            // Clearing first removes devices missing from the new list. If two entries share a
            // MAC, the later one wins. cacheStateData is left as it is.
            deviceInfos.clear();
            for (BleDeviceInfo b : list) {
                deviceInfos.put(b.mac, b);
            }
            deviceHandler.updateMacList(new ArrayList(deviceInfos.keySet()));
            result = createSuccessResult();
        }
        callback.success(result);
    }

    /**
     * reportInterval is optional and given in whole seconds. When present, it turns on the scanner
     * check and the periodic report. Clearing the cache makes the next state event reach Flutter
     * even if nothing changed. isStart is set last, so the Bluetooth receiver acts only once
     * deviceHandler is both started and added to the scanner.
     */
    @Override
    public void start(@NonNull CallParams arg, @NonNull SuccessCallback<DeviceResult> callback) {
        Object reportInterval = arg.getParams().get("reportInterval");
        if (reportInterval != null) {
            // For example, "5" gives 5000 ms between reports; the string must parse as an int.
            mReportInterval = Integer.parseInt(reportInterval.toString()) * 1000;
            getDisBoardServer().addHandler(checkScannerWorking);
            sendReportScannerStateMsgDelay();
        }
        cacheStateData.clear();
        deviceHandler.start();
        getDisBoardServer().addHandler(deviceHandler);
        isStart = true;
        callback.success(createSuccessResult());
    }

    /**
     * Removes any pending report before scheduling a new one, so at most one is queued. It does
     * nothing while the interval is 0, which is how stop ends the loop.
     */
    private void sendReportScannerStateMsgDelay() {
        if (mReportInterval > 0) {
            handler.removeMessages(WHAT_REPORT_SCANNER_STATE);
            handler.sendEmptyMessageDelayed(WHAT_REPORT_SCANNER_STATE, mReportInterval);
        }
    }

    /**
     * Undoes start: it removes both scan handlers, pauses deviceHandler and ends the report loop.
     */
    @SuppressWarnings("all")
    @Override
    public void stop(@NonNull CallParams arg, @NonNull SuccessCallback<DeviceResult> callback) {
        getDisBoardServer().removeHandler(checkScannerWorking);
        handler.removeMessages(WHAT_REPORT_SCANNER_STATE);
        // Zeroing the interval stops a report that is already running from scheduling another,
        // because sendReportScannerStateMsgDelay checks for a value above 0.
        mReportInterval = 0;
        deviceHandler.pause();
        getDisBoardServer().removeHandler(deviceHandler);
        isStart = false;
        callback.success(createSuccessResult());
    }

    /**
     * Answers whether the device with devId is in firmware-update mode. It finds the device object
     * in deviceHandler's private "devices" store by MAC. Its data is a JSON string such as
     * {"isOtaState":true}, true when getSta() is 0xff. A missing or non-numeric devId throws and
     * is reported as -1.
     */
    @Override
    public void checkDeviceIsOtaState(@NonNull CallParams arg, @NonNull SuccessCallback<DeviceResult> callback) {
        DeviceResult result = new DeviceResult();
        try {
            BleDeviceInfo deviceInfo = findDevice(Long.parseLong(arg.getParams().get("devId").toString()));
            if (deviceInfo == null) {
                result.setCode(-1L);
                result.setMsg("Device not found");
                callback.success(result);
                return;
            }
            // If the reflective read gives null, the fetch throws a NullPointerException, which is
            // caught as -1 with that exception's message.
            TimeCapsuleUtils devices = getDeviceHandlerField("devices");
            ZGHBDevice device = (ZGHBDevice) devices.fetch(deviceInfo.mac);
            if (device != null) {
                result.setCode(0L);
                Map<String, Object> data = new HashMap<>();
                data.put("isOtaState", device.getSta() == 0xff);
                result.setData(JsonHelper.getInstance().toJson(data));
            } else {
                result.setCode(-1L);
                result.setMsg("Device not found");
            }
        } catch (Exception e) {
            result.setCode(-1L);
            result.setMsg(e.getMessage());
        }

        callback.success(result);
    }

    /**
     * Undoes onAttachedToEngine. Removing every message of the shared handler also stops the
     * scanner report. Unregistering the receiver throws if it was never registered, so the
     * exception is caught and printed.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding arg) {
        unRegisterService(BleDeviceManagerServer.class);
        MagicHome2SendCommand.getInstance().removeCommandHandler(this);
        handler.removeCallbacksAndMessages(null);
        deviceHandler.removeEvent(this);
        deviceHandler.onShutdown();
        try {
            arg.getApplicationContext().unregisterReceiver(bluetoothBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only numeric controlIds can be BLE device ids; others (a mesh network's UUID) are not claimed.
     */
    @Override
    public boolean enableHandleCommand(CommInfo commInfo) {
        // A non-numeric id returns false before parseLong can throw.
        if (!commInfo.getControlId().matches("\\d+")) return false;
        long controlId = Long.parseLong(commInfo.getControlId());
        BleDeviceInfo info = findDevice(controlId);
        // The command is claimed only if a known device has this id.
        return info != null;
    }

    /**
     * The command map needs "hex" and "opcode"; "waitGattResponse" is optional. It connects if
     * needed, then writes the bytes. The result codes are 6 for an unknown device, 7 when the
     * connect queue is full, PARAMS_MISS for missing fields, -1 when the connect or write fails,
     * and 0 on success. callback may be null, and every branch checks it.
     */
    @Override
    public void handleCommand(CommInfo commInfo, Result<PushCommandResult> callback) {
        // The id has already passed enableHandleCommand, so it is a known numeric id.
        long controlId = Long.parseLong(commInfo.getControlId());
        Object hex = commInfo.getCmd().get("hex");
        Object opcodeValue = commInfo.getCmd().get("opcode");
        Object wait = commInfo.getCmd().get("waitGattResponse");
        // A missing flag means false; a present value must be a Boolean or the cast throws.
        boolean waitResponse = wait == null ? false : (boolean) commInfo.getCmd().get("waitGattResponse");
        PushCommandResult pushCommandResult = new PushCommandResult();
        if (hex != null && opcodeValue != null) {
            BleDeviceInfo info = findDevice(controlId);
            if (info == null) {
                if (callback != null) {
                    pushCommandResult.setResultCode(6L);
                    pushCommandResult.setMsg("Device info miss");
                    callback.success(pushCommandResult);
                }
                return;
            }
            List callbacks = waitConnectResultCallbacks.get(info.mac);
            // Rejects new work once more than 10 callers are waiting on this MAC's connect. At 10
            // queued, one more is accepted, making 11; the next is refused with code 7.
            if (callbacks != null && callbacks.size() > 10) {
                if (callback != null) {
                    pushCommandResult.setResultCode(7L);
                    pushCommandResult.setMsg("Device waiting for connection result, please try again later");
                    callback.success(pushCommandResult);
                }
                return;
            }
            // Parsing through double accepts both "12" and "12.0". The later (byte) cast keeps the
            // low 8 bits, so 0x1A2 is sent as 0xA2.
            int opcode = (int) Double.parseDouble(opcodeValue.toString());

            hackConnectDevice(info.mac, false, new Function<HBConnection, Object>() {
                // A write that completes with false is also reported as -1, with no message.
                private void onWriteSuccess(PushCommandResult pushCommandResult, Result<PushCommandResult> callback, Boolean success) {
                    if (success) {
                        pushCommandResult.setResultCode(0L);
                    } else {
                        pushCommandResult.setResultCode(-1L);
                    }
                    if (callback != null) {
                        callback.success(pushCommandResult);
                    }
                }

                private void onWriteError(PushCommandResult pushCommandResult, Result<PushCommandResult> callback, Throwable throwable) {
                    pushCommandResult.setResultCode(-1L);
                    pushCommandResult.setMsg(throwable.getMessage());
                    if (callback != null) {
                        callback.success(pushCommandResult);
                    }
                }

                @Override
                public Object apply(HBConnection hbConnection) {
                    if (hbConnection != null) {
                        // The fourth argument is the opposite of waitGattResponse. The outcome
                        // comes asynchronously to one of the two subscriber lambdas, and each of
                        // them replies once.
                        deviceHandler.write(info.mac,
                                (byte) opcode, HexUtil.hexToBytes(hex.toString()), !waitResponse)
                                .subscribe(success -> onWriteSuccess(pushCommandResult, callback, success),
                                        throwable -> onWriteError(pushCommandResult, callback, throwable));
                    } else {
                        pushCommandResult.setResultCode(-1L);
                        pushCommandResult.setMsg("connect failed");
                        if (callback != null) {
                            callback.success(pushCommandResult);
                        }
                    }
                    return null;
                }
            });
        } else {
            if (callback != null) {
                pushCommandResult.setResultCode(PARAMS_MISS);
                pushCommandResult.setMsg("hex or opcode must not be null");
                callback.success(pushCommandResult);
            }
        }
    }

    /**
     * Walks every known device and returns the first with a matching id, or null. If two entries
     * share an id, which one is returned depends on HashMap order.
     */
    BleDeviceInfo findDevice(long id) {
        BleDeviceInfo found = null;
        for (BleDeviceInfo info : deviceInfos.values()) {
            if (info.id == id) {
                found = info;
                break;
            }
        }
        return found;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        // fixDeviceFirmware and ConnectStateListener need this binding to reach the Activity.
        this.activityPluginBinding = activityPluginBinding;
    }

    /**
     * Does nothing, so the old binding is kept across configuration changes until
     * onReattachedToActivityForConfigChanges, which also does nothing.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {

    }

    @Override
    public void onDetachedFromActivity() {
        // After this, connect-state changes are no longer sent on and fixDeviceFirmware fails with
        // -1.
        this.activityPluginBinding = null;
    }


    /**
     * Created for each connect, with the MAC it serves. It turns library connect and disconnect
     * events into CONNECTED or OFFLINE on the device object, then reports the device to Flutter.
     */
    class ConnectStateListener implements ZGBleLibExpand.ConnectionListener {

        private String mac;

        ConnectStateListener(String mac) {
            this.mac = mac;
        }

        private void applyStatus(ZGHBDevice device, Status status) {
            device.setStatus(status);
            onReceiveDeviceStateEvent(device);
        }

        private void dispatchStatus(Status status) {
            ZGHBDevice device = ZGBleLibExpand.getInstance().getDevice(deviceHandler, mac);
            // The change is dropped when the library has no device for this MAC or no activity is
            // attached.
            if (device != null && activityPluginBinding != null) {
                // Runs on the UI thread, the same thread as the EventBus MAIN delivery of
                // onReceiveDeviceStateEvent, so cacheStateData is touched on one thread here.
                activityPluginBinding.getActivity().runOnUiThread(() -> {
                    applyStatus(device, status);
                });
            }
        }

        @Override
        public void onDisconnected() {
            dispatchStatus(Status.OFFLINE);
        }

        @Override
        public void onConnected() {
            dispatchStatus(Status.CONNECTED);
        }
    }

    /**
     * Receives every subscribed opcode from deviceHandler and ignores MACs that are not known.
     * Opcode 0x0c is decoded as JSON: {"code":0,"payload":"0A0B"} becomes the state bytes
     * {0x0A,0x0B}, and a non-zero code is dropped. Opcode 0x16 uses the payload as it is. Any
     * other opcode is sent on as a command response.
     */
    @Override
    public void onArrival(int what, byte[] payload, BaseDevice hbDevice) {
        BleDeviceInfo info = deviceInfos.get(hbDevice.getMacAddress());
        if (info == null) {
            return;
        }
        if (what == DEVICE_UPLOAD_OPCODE) {
            try {
                // A bad cast, bad JSON or bad hex throws, and the catch prints it and drops the
                // packet.
                ZGHBDevice device = (ZGHBDevice) hbDevice;
                JSONObject jsonObject = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                int code = jsonObject.getInt("code");
                if (code != 0) {
                    return;
                }
                byte[] stateData = HexUtil.hexToBytes(jsonObject.getString("payload"));
                notifyDeviceStatusChanged(device, stateData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else if (what == DEVICE_UPLOAD2_OPCODE) {
            try {
                ZGHBDevice device = (ZGHBDevice) hbDevice;
                notifyDeviceStatusChanged(device, payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        onReceiveDeviceResponse(what, payload, info);
    }

    /**
     * Called through EventBus on the main thread and also directly from connectDevice and
     * ConnectStateListener. Nothing is sent when the cached Status is the same and the state bytes
     * are equal by content. A device with no cache entry is always sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceStateEvent(ZGHBDevice device) {
        Pair<Status, byte[]> pair = cacheStateData.get(device.getMacAddress());
        boolean isSame = pair == null ? false : pair.first == device.getStatus() && Arrays.equals(device.getState(), pair.second);
        if (!isSame) {
            notifyDeviceStatusChanged(device, device.getState());
        }
    }

    /**
     * Writes stateData onto the device, caches it together with the current Status, and sends
     * Flutter an update for this one device. The BLE channel and the state bytes are included only
     * when the status is ONLINE or CONNECTED. Otherwise the channel list is empty and no state is
     * set, while the properties and the status name are still sent.
     */
    private void notifyDeviceStatusChanged(ZGHBDevice device, byte[] stateData) {
        BleDeviceInfo info = deviceInfos.get(device.getMacAddress());
        if (info == null) {
            return;
        }
        device.setState(stateData);
        // Caching here covers updates from onArrival too, so a later state event with the same
        // status and bytes is skipped.
        cacheStateData.put(device.getMacAddress(), new Pair<>(device.getStatus(), stateData));
        DeviceStateUpdateAgreementBean global = new DeviceStateUpdateAgreementBean();
        DeviceAgreementBean agreementDevice = new DeviceAgreementBean();
        agreementDevice.setId("" + info.id);
        List<String> communicationChannels = new ArrayList<>();
        if (device.getStatus() == Status.ONLINE || device.getStatus() == Status.CONNECTED) {
            communicationChannels.add(CommunicationChannels.BLE.name());
            agreementDevice.setStateData(stateData);
        }
        agreementDevice.setLocalCommunicationChannels(communicationChannels);
        // Device properties read from the device object, sent on every update whatever the status.
        Map property = new HashMap();
        property.put("sta", device.getSta());
        property.put("productId", device.getProductId());
        property.put("firmwareVer", device.getFirmwareVer());
        property.put("manufacturer", device.getManufacturer());
        property.put("bleVersion", device.getBleVersion());
        property.put("ledVersion", device.getLedVersion());
        property.put("rfu", device.getRfu());
        agreementDevice.setProperty(property);
        Map attributes = new HashMap();
        if (device.getStatus() != null) {
            attributes.put("state", device.getStatus().name());
        }
        agreementDevice.setAttributes(attributes);
        List<String> deviceList = new ArrayList<>();
        deviceList.add(JsonHelper.getInstance().toJson(agreementDevice));
        global.setDevices(deviceList);
        MagicHome2SendCommand.getInstance().getNotifyApi().onDeviceUpdate(global, result -> {
        });
    }

    /**
     * Sends Flutter a raw device reply as {"hex": payload as hex, "opcode": what}, tagged with the
     * device id and the BLE channel.
     */
    private void onReceiveDeviceResponse(int what, byte[] payload, BleDeviceInfo deviceInfo) {
        ControlMessages.DeviceResponseAgreementBean responseAgreement = new ControlMessages.DeviceResponseAgreementBean();
        Map data = new HashMap();
        String hex = HexUtil.bytesToHex(payload);
        data.put("hex", hex);
        data.put("opcode", what);
        responseAgreement.setResponseData(data);
        responseAgreement.setCommunicationChannel(CommunicationChannels.BLE.name());
        responseAgreement.setDevId("" + deviceInfo.id);
        MagicHome2SendCommand.getInstance().getNotifyApi().onReceiveDeviceResponse(responseAgreement, result -> {
        });
    }

    /**
     * Runs OtaUtil's firmware update on the current Activity. mac and otaFilePath are required;
     * requireNonNull throws for a missing one and gives -1. devId is optional and parsed through
     * double, so "7.0" gives 7. Code 0 means only that the update started; progress reaches
     * Flutter through onReceiveOtaMessage.
     */
    @Override
    public void fixDeviceFirmware(CallParams arg, SuccessCallback<DeviceResult> callback) {
        DeviceResult result = new DeviceResult();
        try {
            String mac = Objects.requireNonNull(arg.getParams().get("mac")).toString();
            String otaFilePath = Objects.requireNonNull(arg.getParams().get("otaFilePath")).toString();
            Object opDevId = arg.getParams().get("devId");
            Long devId = opDevId == null ? null : (long) Double.parseDouble(arg.getParams().get("devId").toString());
            // A new handler is made for each call. OtaUtil sends message 1 with a status map to
            // forward and message 2 when it is done.
            Handler handler = HandlerCompat.createAsync(Looper.getMainLooper(), msg -> {
                // 1: OTA status message to forward, 2: OTA finished
                switch (msg.what) {
                    case 1:
                        CallParams callParams = new CallParams();
                        callParams.setParams((Map<Object, Object>) msg.obj);
                        BleDeviceManagerServer.this.handler.post(() -> flutterApi.onReceiveOtaMessage(callParams, data -> {
                        }));
                        return true;
                    case 2:
                        Log.i(TAG, mac + " fixDeviceFirmware finish");
                        return true;
                }
                return false;
            });
            // With no attached activity, activityPluginBinding is null; the exception is caught
            // and the result is -1.
            OtaUtil.startOta(activityPluginBinding.getActivity(), devId, mac, new File(otaFilePath), handler);
            result.setCode(0L);
        } catch (Exception e) {
            e.printStackTrace();
            result.setCode(-1L);
            result.setMsg(e.getMessage());
        }
        callback.success(result);
    }

    /**
     * Reads the whole file into memory and passes it to deviceHandler.startOTA. Code 0 means only
     * that the update started. Each later event reaches Flutter as a map with status and
     * statusData, plus mac and devId. Status 5 carries progress, 100 means complete, -1 carries a
     * failure JSON, and 10 follows both complete and failure. A missing mac or path throws and the
     * result is -99.
     */
    @Override
    public void ota(CallParams arg, SuccessCallback<DeviceResult> callback) {
        DeviceResult result = new DeviceResult();

        try {
            String mac = arg.getParams().get("mac").toString();
            String otaFilePath = arg.getParams().get("otaFilePath").toString();
            Object devId = arg.getParams().get("devId");

            FileInputStream stream = new FileInputStream(otaFilePath);
            byte[] otaData = new byte[stream.available()];
            stream.read(otaData);
            stream.close();

            deviceHandler.startOTA(mac, otaData, new OTACallback() {

                @Override
                public void onProgress(int val) {
                    // The progress value is sent unchanged as statusData.
                    postMessage(buildMessage(5, val));
                }

                @Override
                public void onComplete() {
                    // Complete is sent as 100, then 10, so status 10 marks the end on both the
                    // success and failure paths.
                    postMessage(buildMessage(100, null));
                    postMessage(buildMessage(10, null));
                }

                @Override
                public void onFailed(RuntimeException e) {
                    Map<String, Object> map = new HashMap<>();
                    // An OTAException gives only its code. Any other error gives
                    // {"code":-99,"msg":message}.
                    if (e instanceof OTAException) {
                        OTAException exception = (OTAException) e;
                        map.put("code", exception.getCode());
                    } else {
                        map.put("code", -99);
                        map.put("msg", e.getMessage());
                    }
                    postMessage(buildMessage(-1, JsonHelper.getInstance().toJson(map)));
                    postMessage(buildMessage(10, null));
                }

                // The mac and devId from the request go in every message so Flutter can match
                // events to the device; devId is passed exactly as it arrived.
                Map<Object, Object> buildMessage(int status, Object data) {
                    Map<Object, Object> message = new HashMap<>();
                    message.put("status", status);
                    message.put("statusData", data);
                    message.put("mac", mac);
                    message.put("devId", devId);
                    return message;
                }

                // Posts to the main-looper handler, so every OTA message reaches Flutter on the
                // main thread in the order it was posted.
                void postMessage(Map<Object, Object> msg) {
                    CallParams params = new CallParams();
                    params.setParams(msg);
                    handler.post(() -> {
                        flutterApi.onReceiveOtaMessage(params, data -> {
                        });
                    });
                }
            });
            result.setCode(0L);
        } catch (Exception e) {
            result.setCode(-99L);
            result.setMsg(e.getMessage());
        }
        callback.success(result);
    }
}

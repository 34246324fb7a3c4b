/*
 * Runs one firmware update of a single mesh light over Bluetooth LE as a chain of asynchronous
 * steps. It scans for the configured device address, connects with retries, logs in with the mesh
 * name and password, and reads the device firmware revision. It then compares that revision with
 * the version inside the firmware file and, when the file is newer, streams it with
 * LightController.startOta. Each step registers listeners on the shared LightController and starts
 * the next step from their callbacks, while currentState records the step. Success, errors and
 * progress reach OtaOptions.listener through a handler on the main looper, and start refuses to
 * run unless currentState is STATE_OTA_IDLE.
 */
package com.welrerio.magichome2.server.devicemanager.pvt_mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.os.HandlerCompat;

import com.telink.util.EventListener;

import com.telink.bluetooth.light.AdvertiseFilter;
import com.telink.bluetooth.light.AdvertiseFilterChain;
import com.telink.bluetooth.light.LightController;
import com.telink.bluetooth.light.LightPeripheral;
import com.telink.util.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mesh OTA升级任务类
 */
@Keep
public class OtaTask {

    /**
     * Values passed to OtaListener.onStateChanged; STATE_OTA_IDLE is the initial state and the
     * state set after every reported success or failure.
     */
    public final static int STATE_SCANNING = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_LOGGING_IN = 2;
    public final static int STATE_OTA_ING = 3;
    public final static int STATE_OTA_IDLE = 4;

    /**
     * Codes passed to OtaListener.onError, one for each step that can fail.
     */
    public static final int FAILED_CODE_SCANNING_TIMEOUT = -1;
    public static final int FAILED_CODE_CONNECT_FAILED = -2;
    public static final int FAILED_CODE_LOGIN_FAILED = -3;
    public static final int FAILED_CODE_CHECK_FIRMWARE_VERSION = -4;
    public static final int FAILED_CODE_OTA_FAILED = -5;

    private static final String TAG = "OtaTask";

    /**
     * Retries used for the current connection; reset to 0 whenever a device passes the advertise
     * filters.
     */
    private int currentReconnectCount = 0;
    private EventListener<Integer> connectionListener;
    private EventListener<Integer> mFirmwareListener;
    private EventListener<Integer> mLoginListener;
    private EventListener<Integer> mOtaListener;
    private Runnable scanTimeoutCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private OtaOptions options;
    private LightController mCtrl;
    /**
     * Written from callbacks and a worker thread and read by start, so it is held in an
     * AtomicInteger.
     */
    private AtomicInteger currentState = new AtomicInteger(STATE_OTA_IDLE);


    private final BroadcastReceiver bluetoothStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only adapter state changes matter; the filter registered below already limits
            // deliveries to this action.
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            // Turning Bluetooth off drops the link and dispatches an event of type 4 (the value of
            // STATE_OTA_IDLE), a type the connection and OTA listeners below are registered for
            // and treat as failure.
            if (state == BluetoothAdapter.STATE_OFF){
                try {
                    if (mCtrl != null) {
                        mCtrl.disconnect();
                        mCtrl.dispatchEvent(new Event<>(null,STATE_OTA_IDLE));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Async handler on the main looper: posted work runs on the main thread and is not held back
     * by synchronization barriers.
     */
    private Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

    public OtaTask(OtaOptions options) {
        this.options = options;
        mCtrl = new LightController();
    }

    public int getCurrentState() {
        return currentState.get();
    }

    /**
     * 开始OTA升级
     */
    public boolean start() {
        // Only one run at a time; startScanDevice moves the state out of idle before this returns
        // true.
        if (getCurrentState() != STATE_OTA_IDLE) {
            Log.e(TAG, "start failed: already exists OTA task running");
            return false;
        }
        startScanDevice();
        registerBluetoothStateListener();
        return true;
    }

    /**
     * 停止OTA升级
     */
    public void stop() {
        try {
            // Android throws IllegalArgumentException when the receiver is not registered, which
            // is why the call is wrapped.
            options.context.unregisterReceiver(bluetoothStateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A scan still looking for the device ends here, with its timeout.
        handler.removeCallbacks(scanTimeoutCallback);
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
        if (mCtrl != null) {
            mCtrl.disconnect();
        }
    }

    /**
     * Returns the decoded firmware image when the file's version is above the device's, otherwise
     * null; it reads a file and calls native code, so it runs on a worker thread.
     */
    private byte[] checkNeedUpdate() throws IOException {
        byte[] realFirmware;
        byte[] fileFirmware = new byte[4];

        String info = mCtrl.getCurrentLight().getFirmwareRevision();
        // The first four hex digits are byte-swapped before use: "3412" parses to 0x3412 and
        // becomes 0x1234 for getRealFirmware.
        int deviceVersion = Integer.parseInt(info.substring(0, 4), 16);
        deviceVersion = ((deviceVersion & 0xFF) << 8) | ((deviceVersion & 0xFF00) >> 8);
        // The version compared below comes from characters 8 to 11 of the revision, so the string
        // must have at least 12 characters or substring throws.
        String firmVersion = info.substring(8, 12);

        File firmware = new File(options.firmwarePath);
        if (!firmware.exists()) {
            throw new RuntimeException("OTAFile does not exist!");
        }

        InputStream in = new FileInputStream(firmware);
        int length = in.available();

        byte[] buf = new byte[length];
        in.read(buf);
        in.close();

        // The native routine converts the raw file for this device version; bytes 4 and 5 of the
        // returned image hold the file's version.
        realFirmware = getRealFirmware(deviceVersion, buf);
        // Bytes 2 to 5 of the image land in fileFirmware; only the last two, image bytes 4 and 5,
        // feed the version.
        System.arraycopy(realFirmware, 2, fileFirmware, 0, 1);
        System.arraycopy(realFirmware, 3, fileFirmware, 1, 1);
        System.arraycopy(realFirmware, 4, fileFirmware, 2, 2);
        // The file's version, read big-endian: bytes 0x01 and 0x23 give 0x0123 = 291.
        int fileFirmwareVersion = 0xFFFF & (((fileFirmware[2] & 0xFF) << 8) + (fileFirmware[3] & 0xFF));

        // Keeps only the first run of letters, digits or underscores, so "12 a" yields "12".
        Pattern pattern = Pattern.compile("(\\w+)");
        Matcher matcher = pattern.matcher(firmVersion);

        if (matcher.find()) {
            firmVersion = matcher.group(1);
        }

        if (firmVersion == null) {
            throw new RuntimeException("Device firmVersion praser failed!");
        }

        String result;
        if (firmVersion.length() == 4) {
            result = firmVersion.substring(0, 4);
        } else if (firmVersion.length() == 6) {
            result = firmVersion.substring(2, 6);
        } else {
            result = firmVersion;
        }

        Log.d(TAG, "devFirmVersion: " + result + "  fileFirmwareVersion: " + fileFirmwareVersion);
        // Both sides compare as numbers, with the device string read as hex: a device at "0120"
        // (288) against a file at 291 gets the image, while an equal or newer device gets null.
        return Integer.parseInt(result, 16) < fileFirmwareVersion ? realFirmware : null;
    }

    /**
     * Implemented in the "ota-lib" native library loaded by the static block at the end of the
     * class.
     */
    public native byte[] getRealFirmware(int deviceVersion, byte[] firmwareData);

    private void getDeviceFirmware() {
        // Handles event type 80 or 81: type 80 starts the version check, and any other type ends
        // the run with FAILED_CODE_CHECK_FIRMWARE_VERSION.
        mFirmwareListener = event -> {
            if (event.getType() == 80) {
                // The check reads the firmware file, so it runs on its own thread and hands
                // results back through handler.
                new Thread(() -> {
                    try {
                        byte[] needUpdateFirmware = checkNeedUpdate();
                        if (needUpdateFirmware != null) {
                            handler.post(() -> startOTA(needUpdateFirmware));
                        } else {
                            // 更新成功
                            handler.post(
                                    () -> {
                                        if (options.listener != null) {
                                            options.listener.onSuccess();
                                        }
                                    });
                            // Runs on the worker thread rather than through handler, so
                            // onStateChanged can reach the listener before the posted onSuccess.
                            onStateChange(STATE_OTA_IDLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // onFailed posts again itself, so the error reaches the listener after two
                        // hops through the main thread.
                        handler.post(() -> {
                            onFailed(FAILED_CODE_CHECK_FIRMWARE_VERSION);
                        });
                    }
                }).start();

            } else {
                onFailed(FAILED_CODE_CHECK_FIRMWARE_VERSION);
            }
            // Removed after one event, so this run's firmware listener does not react to later
            // events.
            mCtrl.removeEventListener(mFirmwareListener);
        };
        mCtrl.addEventListener(80, mFirmwareListener);
        mCtrl.addEventListener(81, mFirmwareListener);
        // Both listeners are registered before the request so its answer cannot be missed.
        mCtrl.requestFirmware();
    }

    /**
     * Reports the code and resets the state to idle on the main thread, which lets start run
     * again.
     */
    private void onFailed(int failedCode) {
        handler.post(
                () -> {
                    if (options.listener != null) {
                        options.listener.onError(failedCode);
                    }
                    onStateChange(STATE_OTA_IDLE);
                });
    }

    /**
     * Sets the state before notifying, so the listener sees the new value through getCurrentState.
     */
    private void onStateChange(int state) {
        currentState.set(state);
        if (options.listener != null) {
            options.listener.onStateChanged(getCurrentState());
        }
    }

    /**
     * 监听蓝牙状态
     */
    private void registerBluetoothStateListener() {
        try {
            // Unregistering first keeps a repeated start from registering the receiver twice.
            options.context.unregisterReceiver(bluetoothStateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        options.context.registerReceiver(
                bluetoothStateListener,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Tries each filter of the default chain in order; the first one that returns a peripheral
     * wins, and a filter that throws is logged and skipped.
     */
    private void startConnect(BluetoothDevice device, int rssi, byte[] scanRecord) {
        onStateChange(STATE_CONNECTING);
        Iterator<AdvertiseFilter> filterIterator = AdvertiseFilterChain.getDefault().iterator();
        LightPeripheral conn = null;

        while (filterIterator.hasNext()) {
            AdvertiseFilter filter = filterIterator.next();

            try {
                conn = filter.filter(device, rssi, scanRecord);
            } catch (Exception e) {
                Log.e(
                        "onScan",
                        "Advertise Filter Exception : " + filter.toString() + "--" + e.getMessage(),
                        e);
            }

            if (conn != null) {
                break;
            }
        }

        if (conn != null) {
            currentReconnectCount = 0;
            LightPeripheral finalConnection = conn;
            // Registers the listener for types 3, 4 and 5 before each attempt, because the
            // listener removes itself on every event.
            Runnable connectRunnable = () -> {
                mCtrl.addEventListener(3, connectionListener);
                mCtrl.addEventListener(4, connectionListener);
                mCtrl.addEventListener(5, connectionListener);
                mCtrl.connect(
                        // 连接
                        options.context, finalConnection);
            };
            // Assigned before the first run below, because connectRunnable reads this field only
            // when it runs; running it earlier would register null.
            connectionListener = event -> {
                mCtrl.removeEventListener(connectionListener);
                if (event.getType() == 3) {
                    // 连接成功
                    startLogin();

                } else {
                    // Any type other than 3 counts as a failed attempt; with the default
                    // maxReconnectCount of 3 there are up to four connect attempts before
                    // FAILED_CODE_CONNECT_FAILED.
                    if (currentReconnectCount < options.maxReconnectCount) {
                        // 重连
                        currentReconnectCount++;
                        connectRunnable.run();
                    } else {
                        onFailed(FAILED_CODE_CONNECT_FAILED);
                    }
                }
            };
            connectRunnable.run();
        } else {
            // 连接失败,本次升级结束
            onFailed(FAILED_CODE_CONNECT_FAILED);
        }
    }

    private void startLogin() {
        onStateChange(STATE_LOGGING_IN);
        mLoginListener = event -> {
            // Type 0 leads on to the firmware check; type 1 ends the run.
            if (event.getType() == 0) {
                getDeviceFirmware();

            } else {
                // 登录失败,本次升级结束
                onFailed(FAILED_CODE_LOGIN_FAILED);
            }
            mCtrl.removeEventListener(mLoginListener);
        };

        mCtrl.addEventListener(0, mLoginListener);
        mCtrl.addEventListener(1, mLoginListener);
        // Name and password are sent as bytes in the platform default charset.
        mCtrl.login(options.meshName.getBytes(), options.meshPassword.getBytes());
    }

    /**
     * 开始OTA升级
     */
    private void startOTA(byte[] firmware) {
        onStateChange(STATE_OTA_ING);
        // Stays registered across progress events and is removed only on the success type or a
        // failure type.
        mOtaListener = event -> {
            switch (event.getType()) {
                case 71:
                    mCtrl.removeEventListener(mOtaListener);
                    // Success is reported half a second after the completion event, and then the
                    // state returns to idle.
                    handler.postDelayed(() -> {
                        if (options.listener != null) {
                            options.listener.onSuccess();
                        }
                        onStateChange(STATE_OTA_IDLE);
                    }, 500);
                    break;
                case 72:
                // Types 1, 4 and 5, also used by the login and connection steps, end the transfer
                // with FAILED_CODE_OTA_FAILED.
                case 1:
                case 4:
                case 5:
                    mCtrl.removeEventListener(mOtaListener);
                    onFailed(FAILED_CODE_OTA_FAILED);
                    break;
                case 73:
                    handler.post(() -> {
                        if (options.listener != null) {
                            // Progress is read from the controller when the posted task runs, not
                            // when the event fired.
                            options.listener.onProgress(mCtrl.getOtaProgress());
                        }
                    });
                    break;
                default:
                    break;
            }
        };
        mCtrl.addEventListener(71, mOtaListener);
        mCtrl.addEventListener(73, mOtaListener);
        mCtrl.addEventListener(72, mOtaListener);

        mCtrl.addEventListener(1, mOtaListener);
        mCtrl.addEventListener(4, mOtaListener);
        mCtrl.addEventListener(5, mOtaListener);

        mCtrl.startOta(firmware);
    }

    /**
     * 开始扫描设备
     */
    private void startScanDevice() {
        onStateChange(STATE_SCANNING);
        leScanCallback = (device, rssi, scanRecord) -> {
            // Every advertisement is checked against the configured device's address; all others
            // are ignored.
            if (options.device.getAddress().equals(device.getAddress())) {
                handler.removeCallbacks(scanTimeoutCallback);
                BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                // The callback can run again before scanning has stopped, so a device seen twice
                // still connects only once.
                if (getCurrentState() != STATE_CONNECTING) {
                    startConnect(device, rssi, scanRecord);
                }
            }
        };
        BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
        // 开始定时
        scanTimeoutCallback = () -> {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
            onFailed(FAILED_CODE_SCANNING_TIMEOUT);
        };
        // scanTimeout is in milliseconds (10000 by default); if the device is not seen by then,
        // scanning stops and FAILED_CODE_SCANNING_TIMEOUT is reported.
        handler.postDelayed(scanTimeoutCallback, options.scanTimeout);
    }

    /**
     * OTA升级参数配置对象
     */
    public static class OtaOptions {
        /**
         * Settings for one run; the first five fields are fixed at construction, and the rest have
         * defaults that the chained setters replace.
         */
        private final BluetoothDevice device;
        private final String meshName;
        private final String meshPassword;
        private final String firmwarePath;
        private final Context context;
        private int scanTimeout = 10 * 1000;
        private int maxReconnectCount = 3;
        private OtaListener listener;


        public OtaOptions(BluetoothDevice device, String meshName, String meshPassword, String firmwarePath, Context context) {
            this.device = device;
            this.meshName = meshName;
            this.meshPassword = meshPassword;
            this.firmwarePath = firmwarePath;
            this.context = context;
        }


        /**
         * Returns the same object, since the setters already changed it in place.
         */
        public OtaOptions build() {
            return this;
        }

        /**
         * 回调监听
         */
        public OtaOptions setListener(OtaListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * 最大重连次数
         */
        public OtaOptions setMaxReconnectCount(int maxReconnectCount) {
            this.maxReconnectCount = maxReconnectCount;
            return this;
        }

        /**
         * 扫描超时
         */
        public OtaOptions setScanTimeout(int timeout) {
            this.scanTimeout = timeout;
            return this;
        }

    }

    /**
     * OTA监听接口
     */
    public interface OtaListener {

        /**
         * OTA升级成功
         */
        void onSuccess();

        /**
         * OTA升级失败
         */
        void onError(int errorCode);

        /**
         * 状态改变
         */
        void onStateChanged(int state);

        /**
         * 升级进度
         */
        void onProgress(int progress);
    }

    static {
        // Loads the native code behind getRealFirmware when the class is initialized; if the
        // library is missing, initialization fails and the class cannot be used.
        System.loadLibrary("ota-lib");
    }

}

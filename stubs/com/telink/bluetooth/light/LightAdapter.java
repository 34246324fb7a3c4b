// Stands in for the Telink light SDK's LightAdapter (the SDK is not served): it keeps one link into the mesh. It scans
// (LeBluetooth) for a light advertising the mesh name, connects and logs in with the mesh name and password through a
// LightController, asks for status reports, and sends commands through that light; a lost link or a refused login is
// reported (status 4) and scanned for again.
package com.telink.bluetooth.light;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telink.bluetooth.LeBluetooth;
import com.telink.util.EventListener;

import java.util.Arrays;

public class LightAdapter {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private LightService service;
    private LeAutoConnectParameters connect;
    private LeRefreshNotifyParameters refresh;
    private volatile LightController controller;
    private volatile boolean login;
    private final Runnable offline = () -> service.onStatusChanged(null, 0, 0, 30);

    public void start(Context context) {
        this.context = context;
    }

    public void stop() {
        connect = null;
        handler.removeCallbacks(offline);
        LeBluetooth.getInstance().stop();
        LightController current = controller;
        controller = null;
        login = false;
        if (current != null) current.disconnect();
    }

    public boolean isLogin() {
        return login;
    }

    public void enableAutoRefreshNotify(LeRefreshNotifyParameters parameters) {
        refresh = parameters;
        LightController current = controller;
        if (login && current != null) current.enableNotification();
    }

    void autoConnect(LeAutoConnectParameters parameters, LightService service) {
        this.connect = parameters;
        this.service = service;
        scan();
    }

    void sendCommand(byte opcode, int address, byte[] params) {
        LightController current = controller;
        if (login && current != null) current.sendCommand(opcode, address, params);
    }

    private void scan() {
        LeAutoConnectParameters parameters = connect;
        if (parameters == null) return;
        LeBluetooth scanner = LeBluetooth.getInstance();
        scanner.setScanListener(new LeBluetooth.ScanListener() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (controller == null && connect == parameters && Arrays.equals(parameters.meshName, name(scanRecord))) {
                    // Off the scanner's thread: a scanner must not be stopped from inside its own callback.
                    handler.post(() -> {
                        if (controller != null || connect != parameters) return;
                        scanner.stopScan();
                        handler.removeCallbacks(offline);
                        connect(device, parameters);
                    });
                }
            }

            @Override
            public void onScanStarted() {
            }

            @Override
            public void onScanStopped() {
            }
        });
        scanner.startScan(null);
        handler.postDelayed(offline, parameters.timeoutSeconds * 1000L);
    }

    /** The complete local name (AD type 9) of an advertisement, zero-padded to 16 bytes. */
    private static byte[] name(byte[] record) {
        for (int i = 0; i + 1 < record.length && record[i] > 0; i += record[i] + 1) {
            if (record[i + 1] == 0x09) return Arrays.copyOf(Arrays.copyOfRange(record, i + 2, Math.min(record.length, i + 1 + record[i])), 16);
        }
        return null;
    }

    private synchronized void connect(BluetoothDevice device, LeAutoConnectParameters parameters) {
        LightController link = new LightController();
        controller = link;
        link.setNotificationCallback((light, opcode, src, data) -> service.onNotify(light, 0, opcode, src, data));
        EventListener<Integer> listener = event -> {
            if (controller != link) return;
            int type = event.getType();
            if (type == LightController.CONNECTED) {
                link.login(parameters.meshName, parameters.password);
            } else if (type == LightController.LOGIN_SUCCESS) {
                login = true;
                if (parameters.autoEnableNotification || refresh != null) link.enableNotification();
                service.onStatusChanged(link, 0, 0, 3);
            } else {
                // A lost link, a failed connect or a refused login (wrong password) is reported as logged out, as the
                // SDK does, and the mesh is scanned for again.
                login = false;
                controller = null;
                link.disconnect();
                service.onStatusChanged(link, 0, 0, 4);
                scan();
            }
        };
        for (int type : new int[]{LightController.LOGIN_SUCCESS, LightController.LOGIN_FAILURE, LightController.CONNECTED,
                LightController.DISCONNECTED, LightController.CONNECT_FAILURE}) {
            link.addEventListener(type, listener);
        }
        link.connect(context, new LightPeripheral(device));
    }
}

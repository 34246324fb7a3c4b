// Stands in for the Telink light SDK's LeBluetooth (the SDK is not served): the LE scanner the SDK finds lights
// with. By default it scans through the phone's BluetoothAdapter; an app may install its own scanner (setCallback),
// as this app does with one fed by its shared scanner board.
package com.telink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class LeBluetooth {
    private static LeBluetooth instance = new LeBluetooth();
    protected volatile boolean scanning;
    private ScanListener listener;
    private final BluetoothAdapter.LeScanCallback radio = (device, rssi, scanRecord) -> {
        if (listener != null) listener.onLeScan(device, rssi, scanRecord);
    };

    public static void setCallback(LeBluetooth scanner) {
        instance = scanner;
    }

    public static LeBluetooth getInstance() {
        return instance;
    }

    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    public boolean startScan(UUID[] serviceUuids) {
        scanning = BluetoothAdapter.getDefaultAdapter().startLeScan(serviceUuids, radio);
        return scanning;
    }

    public void stopScan() {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(radio);
        scanning = false;
    }

    /** Stops a running scan. */
    public void stop() {
        if (scanning) stopScan();
    }

    public interface ScanListener {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanStarted();

        void onScanStopped();
    }
}

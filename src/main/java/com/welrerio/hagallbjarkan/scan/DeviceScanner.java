/*
 * Starts one unfiltered low-latency LE scan through the system Bluetooth adapter and fans each
 * result out to the registered observers. Scan failures, and exceptions from starting or stopping,
 * reach the same observers through onException instead of being thrown. boot and shutdown are
 * synchronized and share the scanner and the shutdown flag. A shutdown therefore stops a running
 * scan and turns every later boot into a no-op.
 */
package com.welrerio.hagallbjarkan.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One BLE LE scan whose results go to every observer. Once shut down it stays down: boot does
 * nothing afterwards.
 */
public class DeviceScanner {
    /**
     * Copy-on-write, so delivery loops iterate a snapshot and observers may add or remove
     * themselves during a callback; adding the same observer twice keeps one entry.
     */
    private final CopyOnWriteArraySet<ScanObserver> observers = new CopyOnWriteArraySet<>();
    private boolean shutdown = false;
    private BluetoothLeScanner scanner;

    /**
     * The same instance is used to start and to stop, since stopScan identifies the scan by its
     * callback.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            for (ScanObserver observer : observers) {
                observer.onScan(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are delivered one by one as ordinary matches.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The error code travels only inside the message text.
            notifyException(new IllegalStateException("BLE scan failed: " + errorCode));
        }
    };

    public void addEvent(ScanObserver observer) {
        observers.add(observer);
    }

    public void removeEvent(ScanObserver observer) {
        observers.remove(observer);
    }

    private void notifyException(Throwable throwable) {
        for (ScanObserver observer : observers) {
            observer.onException(throwable);
        }
    }

    public synchronized void boot(Context context) {
        // Set by shutdown and never cleared.
        if (shutdown) return;
        try {
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // A device without Bluetooth has no adapter, and a switched-off adapter returns no
            // scanner; both cases end in the exception below.
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                throw new IllegalStateException("Bluetooth LE scanner unavailable");
            }
            // A null filter list asks for results from every advertising device.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } catch (RuntimeException e) {
            notifyException(e);
        }
    }

    public synchronized void shutdown(Context context) {
        shutdown = true;
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                notifyException(e);
            }
            // Cleared even when stopScan threw.
            scanner = null;
        }
    }
}

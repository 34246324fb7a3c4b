/*
 * Stands in for the Telink LeBluetooth scanner by listening to results that the
 * BoardHandlerManager dispatcher already delivers, instead of starting a scan of its own.
 * startScan registers the shared handler and sets the inherited scanning flag, and stopScan
 * removes the handler and clears the flag. The listener from setScanListener gets onScanStarted,
 * then each result while scanning is true, then onScanStopped.
 */
package com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.magichome2.server.base.BoardHandlerManager;

import java.util.UUID;

import com.telink.bluetooth.LeBluetooth;

public class LeBluetoothSubstitute extends LeBluetooth {

    private Context context;

    private final BoardHandlerManager dispatcher;


    public LeBluetoothSubstitute(Context context, BoardHandlerManager dispatcher) {
        this.context = context;
        this.dispatcher = dispatcher;
    }

    private LeBluetooth.ScanListener scanCallback;

    // Forwards scan results to the listener while a scan is running
    private BaseHandler scanHandler = new BaseHandler() {

        @Override
        public boolean onFilter(byte[] scanRecord, ScanResult device) {
            // Both checks are made when each result arrives, so results that come before a
            // listener is set or after stopScan clears the flag are dropped.
            if (scanCallback != null && scanning) {
                scanCallback.onLeScan(device.getDevice(), device.getRssi(), scanRecord);
            }
            return false;
        }
    };

    @Override
    public void setScanListener(LeBluetooth.ScanListener callback) {
        Log.i("LeBluetoothSubstitute", "setLeScanCallback: ");
        this.scanCallback = callback;
    }

    @Override
    public synchronized boolean startScan(UUID[] uuid) {
        Log.i("LeBluetoothSubstitute", "startScan: ");
        dispatcher.addHandler(scanHandler);
        scanning = true;
        if (scanCallback != null) {
            scanCallback.onScanStarted();
        }
        return true;
    }

    @Override
    public synchronized void stopScan() {
        Log.i("LeBluetoothSubstitute", "stopScan: ");
        dispatcher.removeHandler(scanHandler);
        if (this.scanCallback != null) {
            this.scanCallback.onScanStopped();
        }
        scanning = false;

    }


}

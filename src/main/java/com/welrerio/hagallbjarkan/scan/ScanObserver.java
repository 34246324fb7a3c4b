/*
 * Receives each scan result and every scan error from DeviceScanner.
 */
package com.welrerio.hagallbjarkan.scan;

import android.bluetooth.le.ScanResult;

public interface ScanObserver {
    void onScan(ScanResult result);

    void onException(Throwable throwable);
}

// Stands in for the Telink light SDK's LightService (the SDK is not served): the Android service base that owns the
// LightAdapter, hands it the connect and notify parameters and commands, and hears the mesh's status and notifications.
package com.telink.bluetooth.light;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LightService extends Service {
    protected LightAdapter mAdapter;

    public LightAdapter getAdapter() {
        return mAdapter;
    }

    public void autoConnect(LeAutoConnectParameters parameters) {
        if (mAdapter != null) mAdapter.autoConnect(parameters, this);
    }

    public void autoRefreshNotify(LeRefreshNotifyParameters parameters) {
        if (mAdapter != null) mAdapter.enableAutoRefreshNotify(parameters);
    }

    public void sendCommandNoResponseImmediate(byte opcode, int address, byte[] params) {
        if (mAdapter != null) mAdapter.sendCommand(opcode, address, params);
    }

    /** A light's notification: its opcode, the sender's mesh address and the data. */
    public void onNotify(LightPeripheral light, int type, int opcode, int address, byte[] data) {
    }

    /** The mesh link's status: 3 logged in, 4 logged out, 30 no light of the mesh found. */
    public void onStatusChanged(LightController controller, int mode, int meshId, int status) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

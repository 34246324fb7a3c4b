/*
 * Set the callbacks, notify characteristic and MTU before calling connect, because link setup
 * reads them; in HBConnectionImpl, write fails unless isConnected is true.
 */
package com.welrerio.hagallbjarkan.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

/**
 * One GATT client link. It is up (isConnected) once services are discovered, the MTU asked for
 * is negotiated and notifications are on for the characteristic given.
 */
public interface HBConnection {
    /**
     * retry is the number of extra attempts allowed when setup fails before the link is up.
     */
    void connect(Context context, boolean autoConnect, int retry, BluetoothDevice device);

    void disconnect();

    boolean isConnected();

    void setConnectCallback(ConnectCallback connectCallback);

    void setReceiveCallback(ReceiveCallback receiveCallback);

    void setEnableNotifyCharacteristic(UUID service, UUID characteristic);

    /**
     * A value of 23 or less skips the MTU request.
     */
    void setRequestMtu(int mtu);

    /** The negotiated ATT MTU, 23 until a larger one is agreed. */
    int getMtu();

    /** Writes one packet and waits for the stack to take it. */
    boolean write(UUID service, UUID characteristic, byte[] data, boolean withoutResponse);
}

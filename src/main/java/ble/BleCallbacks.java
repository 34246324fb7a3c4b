/*
 * By default, routes three of the BLE library's callbacks to this interface's own methods.
 * Implementers therefore handle link loss as a peer disconnect, and handle bonding under the
 * onDevice names.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Events of a {@link BleConnection}: the BLE library's connection callbacks under this project's
 * names, plus the proxy data going in and out.
 */
public interface BleCallbacks extends BleManagerCallbacks {
    /**
     * mtu carries BleConnection's maximum packet size, which is the MTU less 3, not the raw MTU.
     */
    void onNotificationReceived(BluetoothDevice device, int mtu, byte[] value);

    void onWriteCallbackReceived(BluetoothDevice device, int mtu, byte[] value);

    void onDeviceDisconnectedByPeer(BluetoothDevice device);

    void onDeviceBonding(BluetoothDevice device);

    void onDeviceBonded(BluetoothDevice device);

    @Override
    default void onLinkLossOccurred(BluetoothDevice device) {
        onDeviceDisconnectedByPeer(device);
    }

    @Override
    default void onBondingRequired(BluetoothDevice device) {
        onDeviceBonding(device);
    }

    @Override
    default void onBonded(BluetoothDevice device) {
        onDeviceBonded(device);
    }
}

/*
 * Connects to a mesh node through the BLE library's queued requests. On service discovery it picks
 * the proxy or provisioning characteristics, then requests a larger MTU and turns on
 * notifications. sendPdu writes to Data In, and both writes and notifications reach the
 * BleCallbacks with the current packet size. The characteristic fields belong to one connection
 * and are cleared when its services are invalidated.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;

/**
 * GATT link to a SIG mesh node: the Mesh Provisioning service (0x1827) of an unprovisioned node or
 * the Mesh Proxy service (0x1828) of a provisioned one, each with a Data In characteristic written
 * without response and a Data Out characteristic that notifies.
 */
public class BleConnection extends BleManager {
    public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB");
    public static final UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805F9B34FB");
    private static final UUID PROVISIONING_DATA_IN = UUID.fromString("00002ADB-0000-1000-8000-00805F9B34FB");
    private static final UUID PROVISIONING_DATA_OUT = UUID.fromString("00002ADC-0000-1000-8000-00805F9B34FB");
    private static final UUID PROXY_DATA_IN = UUID.fromString("00002ADD-0000-1000-8000-00805F9B34FB");
    private static final UUID PROXY_DATA_OUT = UUID.fromString("00002ADE-0000-1000-8000-00805F9B34FB");

    private BluetoothGattCharacteristic dataIn;
    private BluetoothGattCharacteristic dataOut;
    private boolean provisioning;

    public BleConnection(Context context) {
        super(context);
    }

    /**
     * callbacks must be a BleCallbacks, since any other type makes this cast throw
     * ClassCastException.
     */
    private BleCallbacks meshCallbacks() {
        return (BleCallbacks) callbacks;
    }

    /**
     * True on a link to a provisioned node (its Mesh Proxy service), false on an unprovisioned
     * node's provisioning service.
     */
    public boolean isProvisioning() {
        return provisioning;
    }

    public int getMaxPacketSize() {
        // Three bytes of each packet go to the ATT header, so the default MTU of 23 leaves 20.
        return getMtu() - 3;
    }

    /**
     * Writes one proxy PDU to Data In; the written value is reported through onWriteCallbackReceived.
     */
    public void sendPdu(byte[] pdu) {
        // A write without response, queued behind earlier requests; the callback reports the
        // written data.
        writeCharacteristic(dataIn, pdu, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .with((device, data) -> meshCallbacks().onWriteCallbackReceived(device, getMaxPacketSize(), data.getValue()))
                .enqueue();
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new BleManagerGattCallback() {
            @Override
            protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                // Proxy is tried first, so a node offering both services is linked through proxy.
                BluetoothGattService service = gatt.getService(MESH_PROXY_UUID);
                provisioning = service != null;
                if (provisioning) {
                    dataIn = service.getCharacteristic(PROXY_DATA_IN);
                    dataOut = service.getCharacteristic(PROXY_DATA_OUT);
                } else if ((service = gatt.getService(MESH_PROVISIONING_UUID)) != null) {
                    dataIn = service.getCharacteristic(PROVISIONING_DATA_IN);
                    dataOut = service.getCharacteristic(PROVISIONING_DATA_OUT);
                }
                // Returning false makes the library treat the device as unsupported.
                return dataIn != null && dataOut != null;
            }

            @Override
            protected void initialize() {
                // The MTU request is queued ahead of enabling notifications, so the packet sizes
                // reported later use the negotiated MTU.
                requestMtu(517).enqueue();
                // The handler is set before notifications are enabled, so the first notification
                // is not missed.
                setNotificationCallback(dataOut).with((device, data) ->
                        meshCallbacks().onNotificationReceived(device, getMaxPacketSize(), data.getValue()));
                enableNotifications(dataOut).enqueue();
            }

            @Override
            protected void onServicesInvalidated() {
                // Cleared so that a later connection cannot write to the characteristics of a
                // dropped one.
                dataIn = null;
                dataOut = null;
                provisioning = false;
            }
        };
    }
}

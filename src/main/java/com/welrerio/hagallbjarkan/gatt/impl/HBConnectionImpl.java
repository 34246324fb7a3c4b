/*
 * Drives one link through a fixed chain of GATT callbacks: connectGatt, service discovery, an
 * optional MTU request, then the notification descriptor write, whose success marks the link up.
 * The gatt field names the current attempt, and callbacks from any other gatt are ignored, which
 * silences retried or released attempts. Every failure in the chain goes to onLinkDown, the only
 * place that retries. Writes share one pending future, so writeLock keeps them to one at a time.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.utils.ResultFuture;

import java.util.UUID;

/**
 * HBConnection over BluetoothGatt: connect, discover services, ask for the MTU, turn on
 * notifications, then report onConnected. A connect that fails before that is retried up to the
 * given count. Writes are one at a time, each waiting for the stack's write callback.
 */
public class HBConnectionImpl implements HBConnection {
    /**
     * The standard Client Characteristic Configuration descriptor; writing to it turns
     * notifications on at the peer.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int DEFAULT_MTU = 23;

    private volatile ConnectCallback connectCallback;
    private volatile ReceiveCallback receiveCallback;
    private UUID notifyService;
    private UUID notifyCharacteristic;
    /**
     * Starts at 0, so no MTU is requested unless setRequestMtu sets a value above 23.
     */
    private int requestMtu;
    private volatile int mtu = DEFAULT_MTU;

    private Context context;
    private boolean autoConnect;
    private BluetoothDevice device;
    /**
     * Counts down only for attempts that fail before the link is up; connect resets it.
     */
    private int retryLeft;
    /**
     * Null when no attempt is active, and compared by identity with the gatt each callback
     * reports.
     */
    private volatile BluetoothGatt gatt;
    private volatile boolean connected;
    private final Object writeLock = new Object();
    private volatile ResultFuture<Boolean> writeFuture;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (!isCurrent(g)) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // This covers both a dropped link and a failed connect, because both arrive as a
                // disconnected state.
                onLinkDown(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!isCurrent(g)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onLinkDown(g);
            } else if (requestMtu > DEFAULT_MTU) {
                g.requestMtu(requestMtu);
            } else {
                enableNotify(g);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (!isCurrent(g)) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            // Setup continues even if negotiation failed; mtu then keeps its earlier value.
            enableNotify(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Once connected, later descriptor writes are ignored, so onConnected fires at most
            // once per connection.
            if (!isCurrent(g) || connected) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onLinkDown(g);
                return;
            }
            // Set before the callback, so a write made from onConnected already sees the link as
            // up.
            connected = true;
            ConnectCallback callback = connectCallback;
            if (callback != null) callback.onConnected();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            ResultFuture<Boolean> future = writeFuture;
            if (future != null) future.setValue(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            ReceiveCallback callback = receiveCallback;
            if (g == gatt && callback != null) callback.onCharacteristicChanged(characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Older platforms call only this two-argument form; it forwards the characteristic's
            // cached value to the same path.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            ReceiveCallback callback = receiveCallback;
            if (g == gatt && callback != null) callback.onCharacteristicRead(characteristic.getUuid(), value);
        }
    };

    /** Waits for a connect still assigning its gatt: the stack may call back before connectGatt returns. */
    private synchronized boolean isCurrent(BluetoothGatt g) {
        // Java monitors are reentrant, so onLinkDown can call this while it already holds the
        // lock.
        return g == gatt;
    }

    private void enableNotify(BluetoothGatt g) {
        BluetoothGattService service = g.getService(notifyService);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(notifyCharacteristic);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        // An absent service, characteristic or descriptor, or a refused local enable, counts as a
        // failed setup and may start a retry.
        if (descriptor == null || !g.setCharacteristicNotification(characteristic, true)) {
            onLinkDown(g);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The peer's answer arrives in onDescriptorWrite, which completes the setup.
        if (!g.writeDescriptor(descriptor)) {
            onLinkDown(g);
        }
    }

    /** The link went down or could not be set up: retry while attempts are left, else release it. */
    private void onLinkDown(BluetoothGatt g) {
        boolean wasConnected;
        synchronized (this) {
            // A gatt that was already replaced or released returns here; it was closed at that
            // point.
            if (!isCurrent(g)) return;
            wasConnected = connected;
            connected = false;
            // Retries apply only before the link first comes up: with retry 2 there are at most
            // three connect attempts, and a drop after onConnected is never retried.
            if (!wasConnected && retryLeft > 0) {
                retryLeft--;
                g.close();
                // The new gatt replaces the old one, so late callbacks from the closed attempt
                // fail isCurrent; a retried attempt reports no callback.
                gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
                return;
            }
            // Cleared under the lock, so disconnect and later callbacks see no active link.
            gatt = null;
        }
        // Close and the callbacks run after the lock is released, so a callback may call connect
        // or disconnect.
        g.close();
        ConnectCallback callback = connectCallback;
        if (callback != null) {
            callback.onDisconnected();
            callback.onClose();
        }
    }

    @Override
    public synchronized void connect(Context context, boolean autoConnect, int retry, BluetoothDevice device) {
        this.context = context;
        this.autoConnect = autoConnect;
        this.device = device;
        this.retryLeft = retry;
        ConnectCallback callback = connectCallback;
        if (callback != null) callback.onConnecting();
        gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    @Override
    public void disconnect() {
        BluetoothGatt g;
        boolean wasConnected;
        synchronized (this) {
            g = gatt;
            if (g == null) return;
            // Clearing gatt first makes the disconnected callback caused by g.disconnect() fail
            // isCurrent, so onLinkDown neither retries nor reports it a second time.
            gatt = null;
            wasConnected = connected;
            connected = false;
        }
        g.disconnect();
        g.close();
        ConnectCallback callback = connectCallback;
        if (callback != null) {
            // onDisconnected fires only if the link had come up; onClose fires always.
            if (wasConnected) callback.onDisconnected();
            callback.onClose();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setConnectCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void setReceiveCallback(ReceiveCallback receiveCallback) {
        this.receiveCallback = receiveCallback;
    }

    @Override
    public void setEnableNotifyCharacteristic(UUID service, UUID characteristic) {
        this.notifyService = service;
        this.notifyCharacteristic = characteristic;
    }

    @Override
    public void setRequestMtu(int mtu) {
        this.requestMtu = mtu;
    }

    @Override
    public int getMtu() {
        return mtu;
    }

    @Override
    public boolean write(UUID service, UUID characteristic, byte[] data, boolean withoutResponse) {
        BluetoothGatt g = gatt;
        if (g == null || !connected) return false;
        BluetoothGattService gattService = g.getService(service);
        BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null : gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) return false;
        // The lock serialises writes, so writeFuture always belongs to the write that is waiting
        // now.
        synchronized (writeLock) {
            ResultFuture<Boolean> future = new ResultFuture<>();
            writeFuture = future;
            gattCharacteristic.setWriteType(withoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gattCharacteristic.setValue(data);
            // The stack refused to queue the write, so there is nothing to wait for.
            if (!g.writeCharacteristic(gattCharacteristic)) return false;
            try {
                // Any RuntimeException from the bounded wait counts as a failed write.
                return future.getValue(5000);
            } catch (RuntimeException e) {
                return false;
            }
        }
    }
}

/*
 * Wraps an Android BluetoothGatt link as a BleConnection and turns its asynchronous callbacks into
 * blocking reads and writes. connect starts connectGatt with this object as the callback. A
 * successful connection starts service discovery, and onServicesDiscovered stores the services and
 * then signals onPrepared to the listener from a new thread. readData and sendCommand serialize on
 * readLock, start one GATT operation, and wait on a ResultFuture that the matching read or write
 * callback completes. disconnect closes the gatt, drops both listeners and marks the object
 * disconnected for good, after which connect, reads and writes refuse to run.
 */
package provision;

import com.welrerio.hagallbjarkan.utils.ResultFuture;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.telink.bluetooth.light.UuidInformation;
import com.telink.jisedai.BleDevice;
import com.telink.jisedai.gatt.exception.ErrorCode;
import com.telink.jisedai.gatt.exception.OperationException;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import androidx.core.util.Consumer;

import logging.BluetoothLog;
import bytes.HexUtil;

public class GattConnection extends BluetoothGattCallback implements BleConnection {

    private static final String tag = GattConnection.class.getName();

    private Context context;
    private BluetoothGatt gatt;
    private ConnectionListener listener;
    private BleDevice device;
    private final Object lock = new Object();
    private boolean discovering = false;
    private int retriesLeft = 5;
    /**
     * Goes only from false to true. It gates connect, readData, sendCommand,
     * onConnectionStateChange and the onPrepared step of onServicesDiscovered.
     */
    private boolean disconnected = false;
    private final Object readLock = new Object();
    /**
     * Each read or write replaces its future before issuing the operation, and the callback
     * completes whichever future is current. Holding readLock for the whole wait keeps a second
     * call from swapping the future mid-operation.
     */
    private ResultFuture<byte[]> pendingRead = null;
    private ResultFuture<Boolean> pendingWrite = null;
    /**
     * Set only by a successful onServicesDiscovered, so findCharacteristic and everything built on
     * it require onPrepared to have fired first.
     */
    private List<BluetoothGattService> services;
    private NotifyListener notifyListener;
    private int mtu = 23;

    public GattConnection(Context context) {
        this.context = context;
    }

    /**
     * Returns the first match in service order, or null when no service holds the UUID.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private void notifyListeners(Consumer<ConnectionListener> action) {
        // Copying the field once means the null check and the call see the same listener even if
        // disconnect clears the field meanwhile.
        ConnectionListener current = listener;
        if (current != null) {
            action.accept(current);
        }
    }

    /**
     * Runs on the thread started by onServicesDiscovered, so onPrepared and any blocking reads or
     * writes a listener does there run on that thread. If the sleep is interrupted, onPrepared is
     * never sent.
     */
    private void onMtuReady() {
        try {
            Log.i(tag, " MTU :" + mtu);
            Thread.sleep(500);
            notifyListeners(ConnectionListener::onPrepared);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public BleDevice getDevice() {
        return device;
    }

    @Override
    public void setListener(ConnectionListener l) {
        this.listener = l;
    }

    @Override
    public boolean isDisconnected() {
        return disconnected;
    }

    @Override
    public byte[] readData(UUID uuid) {
        synchronized (readLock) {
            Log.i(tag, "readData");
            if (disconnected) {
                Log.e(tag, " disconnect ");
                throw new OperationException(ErrorCode.READ_FAILED);
            }
            pendingRead = new ResultFuture<byte[]>();
            BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
            if (characteristic == null) {
                Log.i(tag,"Can't find the characteristic : " + uuid.toString());
                throw new OperationException(ErrorCode.READ_FAILED);
            } else if (!gatt.readCharacteristic(characteristic)) {
                throw new OperationException(ErrorCode.READ_FAILED);
            }

            try {
                Log.i(tag, "readData succeed.");
                byte[] data = pendingRead.await(3000);
                if (data == null) {
                    throw new OperationException(ErrorCode.TIME_OUT);
                } else {
                    return data;
                }
            } catch (Throwable t) {
                Log.i(tag, Objects.requireNonNull(t.getMessage()));
                throw new OperationException(ErrorCode.UNKNOWN);
            }
        }
    }

    @Override
    public void disconnect() {
        // Uses the same monitor as the GATT callbacks, so it cannot interleave with one that is
        // running. The listener is cleared without being notified, and a second call only sets the
        // flags again.
        synchronized (this) {
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
            this.listener = null;
            this.notifyListener = null;
            disconnected = true;
            synchronized (lock) {
                lock.notifyAll();
                discovering = false;
            }

            this.notifyAll();
        }
    }

    @Override
    public void connect(BleDevice device) {
        synchronized (this) {
            if (disconnected) {
                return;
            }
            this.device = device;
            BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
            if (bluetoothDevice != null) {
                notifyListeners(ConnectionListener::onConnecting);
                Log.i(tag, "connect : " + device.toString());
                gatt = bluetoothDevice.connectGatt(context, false, this);
                if (gatt == null) {
                    notifyListeners(ConnectionListener::onDisconnect);
                }
            }
        }
    }

    @Override
    public void sendCommand(UUID uuid, byte[] command, boolean indicate) {
        synchronized (readLock) {
            Log.i(tag, "sendCommand");
            if (disconnected) {
                Log.e(tag, " disconnect ");
                throw new OperationException(ErrorCode.WRITE_FAILED);
            }
            pendingWrite = new ResultFuture<Boolean>();
            BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
            if (characteristic == null) {
                Log.i(tag,"Can't find the characteristic : " + uuid.toString());
                throw new OperationException(ErrorCode.WRITE_FAILED);
            }
            // indicate false selects a write without response, and true selects the default write
            // with response. In both cases the wait is completed by onCharacteristicWrite.
            if (!indicate) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            characteristic.setValue(command);
            if (!gatt.writeCharacteristic(characteristic)) {
                throw new OperationException(ErrorCode.WRITE_FAILED);
            }

            try {
                // A write callback completes the wait. Failed writes and timeouts end up as
                // UNKNOWN, as in readData.
                boolean success = pendingWrite.await(3000) != null;
                if (!success) {
                    throw new OperationException(ErrorCode.TIME_OUT);
                }
            } catch (Throwable t) {
                Log.i(tag, Objects.requireNonNull(t.getMessage()));
                throw new OperationException(ErrorCode.UNKNOWN);
            }
        }
    }

    @Override
    public void setNotifyListener(NotifyListener listener) {
        this.notifyListener = listener;
    }

    @Override
    public void enableNotification() {
        // Nothing happens if the notify characteristic is absent, and the boolean returned by
        // setCharacteristicNotification is ignored.
        BluetoothGattCharacteristic notifyCharacteristic = findCharacteristic(UuidInformation.TELINK_CHARACTERISTIC_NOTIFY.getValue());
        if (notifyCharacteristic != null) {
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i(tag, " onCharacteristicChanged ");
        synchronized (this) {
            byte[] data = characteristic.getValue();
            Log.i(tag, " data : " + HexUtil.bytesToHex(data));
            if (this.notifyListener != null) {
                this.notifyListener.onReceive(characteristic.getUuid(), data);
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(tag, "onCharacteristicRead status " + status
                + " characteristic : " + characteristic.getUuid().toString()
                + " readCommand " + pendingRead);
        synchronized (this) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                pendingRead.setValue(data);
            } else {
                pendingRead.setThrowable(new OperationException(ErrorCode.DISCONNECT));
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(tag, "onCharacteristicWrite status " + status);
        synchronized (this) {
            // A failed write fails the wait, and sendCommand with it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                pendingWrite.setValue(true);
            } else {
                pendingWrite.setThrowable(new OperationException(ErrorCode.WRITE_FAILED));
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(tag, "onConnectionStateChange status " + status + " newState " + newState);
        synchronized (this) {
            if (disconnected) {
                return;
            }
            // A GATT_SUCCESS status with STATE_DISCONNECTED fails this test and takes the else
            // branch.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                notifyListeners(ConnectionListener::onConnecting);
                boolean discovered = gatt.discoverServices();
                if (!discovered) {
                    Log.i(tag, "discovery has been stopped status = " + newState);
                    notifyListeners(ConnectionListener::onDisconnect);
                } else {
                    return;
                }
            } else {
                if (discovering) {
                    // Wake up the waiter and keep the connection object alive
                    synchronized (lock) {
                        retriesLeft--;
                        lock.notify();
                        return;
                    }
                } else {
                    notifyListeners(ConnectionListener::onDisconnect);
                }
            }
            disconnect();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                services = gatt.getServices();

                // The services are stored even after disconnect, but a late result then sends no
                // onPrepared.
                if (disconnected) {
                    Log.i(tag, " onMtuChanged disconnect ");
                    return;
                }
                discovering = false;
                mtu = 20;
                // Report readiness off the binder thread after a short delay
                new Thread(()-> onMtuReady()).start();
            } else {
                BluetoothLog.debug("Service discovery failed");
                // The listener gets no onDisconnect here, because disconnect clears it without
                // notifying, so a waiter learns of the failure only through its own timeout.
                disconnect();
            }
        }
    }
}

/*
 * Manages BLE connections for devices known to a ZGHBDeviceHandler by reading the handler's
 * private "devices", "lruCache" and "sequenceUtils" fields by reflection. connectDevice drops any
 * old link and builds a connection from the device's scan result. It then runs connectWithTimeout,
 * which reports a single result on the main looper. handleConnectResult then either caches the
 * connection with an eviction hook and installs a DeviceConnectCallback, or disconnects and drops
 * the key. getConnectionInfo and disconnectDevice look links up in that same cache by device key.
 * writeData picks the write protocol version from the advertised BLE version.
 */
package com.welrerio.magichome2.ble;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import com.welrerio.hagallbjarkan.core.LRUCache;
import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.handler.zghb.Service;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceHandler;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBWriteUtils;
import com.welrerio.hagallbjarkan.utils.BiConsumer;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import java.lang.reflect.Field;

public class ZGBleLibExpand {
    /**
     * Created on first use by getInstance and shared after that.
     */
    private static ZGBleLibExpand instance;

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

    // Reads a private field of the handler by reflection; null if it cannot be read
    private <T> T getPrivateField(ZGHBDeviceHandler handler, String fieldName){
        try {
            // getDeclaredField searches only the handler's own runtime class, so a field declared
            // in a superclass is not found and null comes back. The cast is unchecked, so a wrong
            // type fails at the caller's cast.
            Field declaredField = handler.getClass().getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            return (T) declaredField.get(handler);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized ZGBleLibExpand getInstance(){
        ZGBleLibExpand result;
        synchronized (ZGBleLibExpand.class) {
            if (instance == null) {
                instance = new ZGBleLibExpand();
            }
            result = instance;
        }
        return result;
    }

    /**
     * Timeout path: clears both callbacks, disconnects, and reports failure. Every connected,
     * disconnected or close event removes this pending post, so it runs only when none of them
     * came in time.
     */
    private void closeConnection(HBConnection connection, Context context, ResultCallback resultCallback){
        connection.setConnectCallback(null);
        clearConnection(context, connection);
        resultCallback.onResult(false);
    }

    /**
     * Eviction hook handed to the LRU cache. It refreshes the device's entry in devices while the
     * link is still up, disconnects, and then drops the handler's byte sequence for that key.
     */
    private void releaseConnection(TimeCapsuleUtils devices, ZGHBDeviceHandler handler, String deviceKey, HBConnection connection){
        if (connection.isConnected()){
            devices.refresh(deviceKey);
        }
        connection.disconnect();
        SequenceUtils sequenceUtils = (SequenceUtils) getPrivateField(handler, "sequenceUtils");
        if (sequenceUtils != null){
            sequenceUtils.removeByteSeq(deviceKey);
        }
    }

    /**
     * Success path: marks the device CONNECTED and stores the connection under deviceKey in the
     * handler's cache. The BiConsumer calls releaseConnection with whatever key and connection the
     * cache hands it.
     */
    private void connectCached(ZGHBDeviceHandler handler, String deviceKey, HBConnection connection, TimeCapsuleUtils devices, ResultCallback resultCallback){
        LRUCache lruCache = (LRUCache) getPrivateField(handler, "lruCache");
        // The reflective reads of lruCache and devices must succeed here; a null from
        // getPrivateField throws NullPointerException.
        BaseDevice device = (ZGHBDevice) ((TimeCapsuleUtils) getPrivateField(handler, "devices")).fetch(deviceKey);
        if (device != null){
            device.setStatus(Status.CONNECTED);
        }
        lruCache.cache(deviceKey, connection,
                (BiConsumer<String, HBConnection>) (key, cachedConnection) -> releaseConnection(devices, handler, key, cachedConnection));
        resultCallback.onResult(true);
    }

    /**
     * Failure path: disconnects the new connection, drops any cached entry for the key, and
     * reports failure.
     */
    private void cancelConnect(HBConnection connection, ZGHBDeviceHandler handler, String deviceKey, ResultCallback resultCallback){
        connection.disconnect();
        disconnectDevice(handler, deviceKey);
        resultCallback.onResult(false);
    }

    /**
     * Receives the single result from connectWithTimeout. The DeviceConnectCallback is attached
     * only after onSuccess has cached the connection, because connectWithTimeout cleared the
     * connect callback when it finished. From then on, later disconnects reach the listener.
     */
    private void handleConnectResult(Runnable onSuccess, HBConnection connection, ConnectionListener connectionListener, ZGHBDeviceHandler handler, String deviceKey, Runnable onFailure, boolean success){
        if (success){
            onSuccess.run();
            connection.setConnectCallback(new DeviceConnectCallback(this, connectionListener, connection, handler, deviceKey));
            return;
        }
        onFailure.run();
    }

    public void connectWithTimeout(Context context, final ScanResult scanResult, final HBConnection connection, long timeoutMillis, final ResultCallback resultCallback){
        // Drops any earlier link on this connection object before the new callback is registered.
        connection.disconnect();
        // The async handler runs results and the timeout on the main thread.
        // removeCallbacksAndMessages(null) cancels everything pending on it, including the
        // timeout.
        final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
        connection.setConnectCallback(new ConnectCallback() {
            // Keeps these callbacks from reporting a result twice
            boolean done = false;

            private void notifyFailure(ResultCallback callback) {
                callback.onResult(false);
            }

            private void notifySuccess(ResultCallback callback) {
                callback.onResult(true);
            }

            @Override
            public void onConnected() {
                // The timeout is cancelled before success is reported; otherwise it would later
                // disconnect a working link and report false as well.
                handler.removeCallbacksAndMessages(null);
                connection.setConnectCallback(null);
                if (!this.done) {
                    this.done = true;
                    handler.post(() -> notifySuccess(resultCallback));
                }
            }

            @Override
            public void onClose() {
                // A close cancels the timeout; one before any connected or disconnected event
                // ends the attempt as a failure.
                connection.setConnectCallback(null);
                handler.removeCallbacksAndMessages(null);
                if (!this.done) {
                    this.done = true;
                    handler.post(() -> notifyFailure(resultCallback));
                }
            }

            @Override
            public void onConnecting() {
                // Only logs, and leaves the timeout pending.
                Log.i("ZGBleLibExpand", "onConnecting: ");
            }

            @Override
            public void onDisconnected() {
                // A disconnect before any connected event ends the attempt as a failure.
                handler.removeCallbacksAndMessages(null);
                connection.setConnectCallback(null);
                if (!this.done) {
                    this.done = true;
                    handler.post(() -> notifyFailure(resultCallback));
                }
            }
        });
        connection.connect(context, false, 0, scanResult.getDevice());
        // Gives up when no connection result arrives in time
        handler.postDelayed(() -> closeConnection(connection, context, resultCallback), timeoutMillis);
    }

    /**
     * Synchronized on the singleton, like disconnectDevice, so overlapping calls do not interleave
     * their cache changes. The connect result arrives later on the main looper, outside this lock.
     */
    public synchronized void connectDevice(Context context, ZGHBDeviceHandler handler, final String deviceKey, ResultCallback resultCallback, ConnectionListener connectionListener, ReceiveCallback receiveCallback){
        // Any cached link for this key is disconnected and removed before a new one is made.
        disconnectDevice(handler, deviceKey);
        final TimeCapsuleUtils devices = (TimeCapsuleUtils) getPrivateField(handler, "devices");
        final BaseDevice device = (ZGHBDevice) devices.fetch(deviceKey);
        // An unknown key fails at once, without creating a connection.
        if (device == null){
            resultCallback.onResult(false);
            return;
        }
        final HBConnection connection = createConnection(context, device.getResult());
        final Runnable onSuccess = () -> connectCached(handler, deviceKey, connection, devices, resultCallback);
        final Runnable onFailure = () -> cancelConnect(connection, handler, deviceKey, resultCallback);
        // The receive callback is attached before connecting, so it is already in place once the
        // link comes up.
        if (receiveCallback != null){
            connection.setReceiveCallback(receiveCallback);
        }
        // Example with 10000 ms: if no connected, disconnected or close event arrives within 10
        // seconds, closeConnection reports false. handleConnectResult then runs cancelConnect,
        // which disconnects, drops the cache entry, and passes false to the caller.
        connectWithTimeout(context, device.getResult(), connection, 10000L,
                success -> handleConnectResult(onSuccess, connection, connectionListener, handler, deviceKey, onFailure, success));
    }

    public HBConnection createConnection(Context context, ScanResult scanResult){
        HBConnection connection = new HBConnectionImpl();
        // Enables notifications on the read characteristic of the device service, so incoming data
        // can reach the receive callback.
        connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
        try {
            // Write protocol version 1 and later request a larger MTU
            if (ZGHBWriteUtils.getWriteVersion(ZGHBDevice.newDevice(scanResult.getScanRecord().getBytes(), scanResult).getBleVersion()) >= 1){
                connection.setRequestMtu(512);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }

    public synchronized void disconnectDevice(ZGHBDeviceHandler handler, String deviceKey){
        try {
            // This only disconnects and does not clear callbacks. An attached
            // DeviceConnectCallback will see onDisconnected and re-enter this method, which the
            // reentrant lock allows.
            ConnectInfo connectionInfo = getConnectionInfo(handler, deviceKey);
            if (connectionInfo != null && connectionInfo.connection != null){
                connectionInfo.connection.disconnect();
            }
            LRUCache lruCache = (LRUCache) getPrivateField(handler, "lruCache");
            if (lruCache != null){
                lruCache.remove(deviceKey);
            }
        } catch (Exception e) {
            Log.i("ZGBleLibExpand", "DisConnectDevice Error :  ========= ");
            e.printStackTrace();
        }
    }

    public void clearConnection(Context context, HBConnection connection){
        // Both callbacks are cleared before disconnecting, so the disconnect raises no events to
        // the old listeners.
        connection.setReceiveCallback(null);
        connection.setConnectCallback(null);
        connection.disconnect();
    }

    public ZGHBDevice getDevice(ZGHBDeviceHandler handler, String deviceKey){
        TimeCapsuleUtils devices = (TimeCapsuleUtils) getPrivateField(handler, "devices");
        if (devices != null){
            return (ZGHBDevice) devices.fetch(deviceKey);
        }
        return null;
    }

    public ConnectInfo getConnectionInfo(ZGHBDeviceHandler handler, String deviceKey){
        LRUCache lruCache = (LRUCache) getPrivateField(handler, "lruCache");
        HBConnection connection = null;
        if (lruCache != null){
            connection = (HBConnection) lruCache.fetch(deviceKey);
        }
        // The state is CONNECTED only when a cached connection exists and reports isConnected. A
        // missing cache or entry gives NO_CONNECT with a null connection.
        return new ConnectInfo(connection, deviceKey, (connection == null || !connection.isConnected()) ? ConnectState.NO_CONNECT : ConnectState.CONNECTED);
    }

    public boolean writeData(ScanResult scanResult, byte firstByte, byte secondByte, byte[] data, HBConnection connection, boolean flag){
        int writeVersion;
        try {
            // A scan record that is missing or cannot be parsed falls back to write version 0 in
            // the catch.
            writeVersion = ZGHBWriteUtils.getWriteVersion(ZGHBDevice.newDevice(scanResult.getScanRecord().getBytes(), scanResult).getBleVersion());
        } catch (Exception e) {
            e.printStackTrace();
            writeVersion = 0;
        }
        // A null data array is sent as an empty one.
        return ZGHBWriteUtils.write(firstByte, secondByte, data == null ? new byte[0] : data, connection, flag, writeVersion);
    }

    /**
     * getConnectionInfo produces only NO_CONNECT and CONNECTED.
     */
    public enum ConnectState {
        CONNECTING,
        NO_CONNECT,
        CONNECTED
    }

    /**
     * Snapshot built by getConnectionInfo: its connection may be null, and its state is fixed when
     * built, so it does not follow later changes.
     */
    public static class ConnectInfo {
        private HBConnection connection;
        private String deviceKey;
        private ConnectState state;

        public ConnectInfo(HBConnection connection, String deviceKey, ConnectState state){
            this.connection = connection;
            this.deviceKey = deviceKey;
            this.state = state;
        }

        public HBConnection getConnection(){
            return this.connection;
        }

        public ConnectState getState(){
            return this.state;
        }
    }
}

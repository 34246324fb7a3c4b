/*
 * Acts as a BLE scan handler for ZGHB devices. It accepts scan results only for MAC addresses in
 * an allow-list and keeps the latest device per MAC in a store. Connections are opened on demand
 * for writes and request/response exchanges, and up to seven are kept in an LRU cache. It also
 * runs a three-step firmware update over its own dedicated connection. Public operations and scan
 * filtering take the lockUtils write lock, so they run one at a time. request and write only work
 * for a MAC that onFilter has already put into the device store.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.core.LRUCache;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ByteUtil;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.CrcUtils;
import com.welrerio.hagallbjarkan.utils.LockUtils;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaObserver;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.core.util.Consumer;

import bytes.HexUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

public class ZGHBDeviceHandler extends BaseHandler {

    /**
     * Latest ZGHBDevice seen in scans, keyed by MAC; onFilter merges new sightings in, and the
     * cache eviction callback calls refresh on it.
     */
    private final TimeCapsuleUtils<String, ZGHBDevice> devices = new TimeCapsuleUtils<>(10 * 1000);
    private final static String TAG = ZGHBDeviceHandler.class.getName();
    /**
     * Allow-list checked by onFilter; only devices whose MAC is in this set are accepted and
     * stored.
     */
    private final Set<String> macAddresses = new HashSet<>();
    /**
     * Open data connections keyed by MAC; the eviction callback registered in fetch disconnects
     * the evicted connection and drops its sequence counter.
     */
    private final LRUCache<String, HBConnection> lruCache = new LRUCache<>(CACHE_SIZE);
    /**
     * Per-MAC counter that supplies the sequence byte of each outgoing frame; it is cleared for a
     * MAC when that MAC's connection leaves the cache.
     */
    private final SequenceUtils<String> sequenceUtils = new SequenceUtils<>();
    private final LockUtils lockUtils = new LockUtils();
    /**
     * Set and cleared only inside the write lock; while true, onFilter rejects results and
     * request/write fail with an error.
     */
    private boolean isPause = false;
    private final static int CACHE_SIZE = 7;
    /**
     * Main-thread handler; every OTA progress, success and failure callback is posted through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Set at the start of startOTA and cleared by onComplete and onFailed.
     */
    private boolean isOTA = false;

    @Keep
    public ZGHBDeviceHandler(List<String> macAddresses, Context context) {
        // Copies the given MACs into the handler's own set, so later changes to the caller's list
        // do not affect filtering.
        this.macAddresses.addAll(macAddresses);
        this.context = context;
    }

    /**
     * Opens the dedicated OTA connection, with notifications on the OTA read characteristic, and
     * blocks until onConnected (true) or onClose (false) fills the future. The connection is not
     * put in the LRU cache, so the caller must disconnect it. It returns null when the link closes
     * or any throwable occurs.
     */
    private HBConnection connect(ZGHBDevice zgHBDevice) {
        final ResultFuture<Boolean> resultFuture = new ResultFuture<>();
        HBConnection hbConnection = new HBConnectionImpl();
        hbConnection.setEnableNotifyCharacteristic(Service.OTA_SERVICE_UUID, Service.OTA_READ_UUID);
        hbConnection.setConnectCallback(new ConnectCallback() {
            @Override
            public void onClose() {
                Log.i(TAG, "onClose");
                resultFuture.setValue(false);
            }

            @Override
            public void onConnected() {
                Log.i(TAG, "onConnected");
                resultFuture.setValue(true);
            }

            @Override
            public void onConnecting() {
                Log.i(TAG, "onConnecting");
            }

            @Override
            public void onDisconnected() {
                Log.i(TAG, "onDisconnected");
            }
        });


        // A 512-byte MTU is requested only for devices whose BLE version maps to write version 1
        // or higher.
        if (ZGHBWriteUtils.getWriteVersion(zgHBDevice.getBleVersion()) >= 1) {
            hbConnection.setRequestMtu(512);
        }

        try {
            hbConnection.connect(context, true, 2, zgHBDevice.getResult().getDevice());
            // Blocks this thread until one of the callbacks above sets the future.
            if (!resultFuture.getValue()) {
                return null;
            } else {
                return hbConnection;
            }
        } catch (Throwable e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Returns the cached connection for the device if there is one. Otherwise it opens a data
     * connection with notifications on the data read characteristic and waits up to 15000 ms for
     * ConnectCallbackImpl to report the outcome. Only a connection that succeeds is cached, and
     * null is returned on failure.
     */
    private HBConnection fetch(final ZGHBDevice zgHBDevice, ReceiveCallback receiveCallback) {
        HBConnection hbConnection = lruCache.fetch(zgHBDevice.getMacAddress());
        if (hbConnection != null) {
            return hbConnection;
        }

        hbConnection = new HBConnectionImpl();
        hbConnection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);

        // Replies arrive through this callback; a cached connection keeps the callback it was
        // created with, even when a later caller passes a new one.
        hbConnection.setReceiveCallback(receiveCallback);

        ConnectCallbackImpl connectCallback = new ConnectCallbackImpl(zgHBDevice, this, lruCache);

        hbConnection.setConnectCallback(connectCallback);

        hbConnection.connect(context, true, 1, zgHBDevice.getResult().getDevice());

        if (ZGHBWriteUtils.getWriteVersion(zgHBDevice.getBleVersion()) >= 1) {
            hbConnection.setRequestMtu(512);
        }
        // syncConnect() waits up to 15000 ms; a timeout or close yields false.
        if (!connectCallback.syncConnect()) {
            hbConnection.disconnect();
            // Called by hand so the future and the cache entry for this MAC are cleared as if the
            // link had closed.
            connectCallback.onClose();
            // Detached before the connection is dropped so this callback is no longer attached to
            // it.
            hbConnection.setConnectCallback(null);
            return null;
        }

        try {
            // A 50 ms pause after the link is up and before the connection is cached and used; an
            // interruption is only logged.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Called when the connection is evicted from the cache
        lruCache.cache(zgHBDevice.getMacAddress(), hbConnection, (key, value) -> {
            // If the evicted connection is still up, the device's entry in the store is refreshed
            // before the connection is torn down.
            if (value.isConnected()) {
                devices.refresh(key);
            }
            value.disconnect();
            // Dropping the counter means the next connection to this MAC starts a fresh sequence.
            sequenceUtils.removeByteSeq(key);
        });

        return hbConnection;
    }

    @Override
    public void onAdd() {
        Log.i(TAG, toString() + " onAdd ");
    }

    @Override
    public boolean onFilter(byte[] data, ScanResult result) {
        // While paused, no scan result is claimed and the device store is left unchanged.
        if (isPause()) {
            return false;
        }
        // Advertisements that newDevice cannot turn into a device come back as null and are
        // rejected.
        final ZGHBDevice zgHBDevice = ZGHBDevice.newDevice(data, result);
        if (zgHBDevice == null) {
            return false;
        }

        // The body runs under the write lock; its return value tells the caller whether this
        // handler claims the result.
        return lockUtils.writeTryLock(() -> {
                    Log.i(TAG, " device " + zgHBDevice.toString() + " mac " + zgHBDevice.getMacAddress());
                    // Any allow-listed MAC is claimed, but its status is only set to ONLINE and
                    // posted when no cached connection exists; connected devices get their status
                    // from ConnectCallbackImpl.
                    if (macAddresses.contains(zgHBDevice.getMacAddress())) {
                        if (!lruCache.contain(zgHBDevice.getMacAddress())) {
                            zgHBDevice.setStatus(Status.ONLINE);
                            // get() supplies the newly scanned device, accept() copies it into an
                            // already stored one, and the device returned by the store is the one
                            // posted.
                            ZGHBDevice device = devices.putAndUpdate(zgHBDevice.getMacAddress(), new CapsuleConsumer<ZGHBDevice>() {
                                @Override
                                public void accept(ZGHBDevice target) {
                                    target.setZGHBDevice(zgHBDevice);
                                }

                                @Override
                                public ZGHBDevice get() {
                                    return zgHBDevice;
                                }
                            });
                            postEvent(device);
                        }
                        return true;
                    }
                    return false;
                }, true
        );
    }

    @Override
    public void onRemove() {
        Log.i(TAG, toString() + " onRemove ");
    }

    @Override
    public void onShutdown() {
        // Disconnects every cached connection, marks every stored device OFFLINE and posts it,
        // then clears the device store and all sequence counters.
        writeLock(emitter -> {
            lruCache.removeAll((key, value) -> value.disconnect());
            devices.forEachAll((key, value) -> {
                ZGHBDevice device = value.getObj();
                device.setStatus(Status.OFFLINE);
                postEvent(device);
            });
            devices.clear();
            sequenceUtils.clear();
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object object) {
                Log.i(TAG, toString() + " shutdown. ");
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage());
            }
        });
    }

    public void pause() {
        // Drops all cached connections but keeps the allow-list and the stored devices, so start
        // can resume without re-adding MACs.
        writeLock(emitter -> {
            isPause = true;
            lruCache.removeAll((key, value) -> value.disconnect());
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object object) {
                Log.i(TAG, ZGHBDeviceHandler.class.getSimpleName() + " pause.");
            }
        });
    }

    public void start() {
        // Only clears the pause flag; connections are reopened lazily by the next request or
        // write.
        writeLock(emitter -> {
                    isPause = false;
                }
        ).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object object) {
                Log.i(TAG, ZGHBDeviceHandler.class.getSimpleName() + " start.");
            }
        });
    }

    /**
     * Connects a data connection's callbacks to two outputs: a future read by syncConnect, and
     * status events (CONNECTED, DISCONNECT) posted for the device. onClose also removes the MAC
     * from the cache it was given.
     */
    public static class ConnectCallbackImpl implements ConnectCallback {

        private final ResultFuture<Boolean> future = new ResultFuture<>();
        private final ZGHBDevice device;
        private final BaseHandler baseHandler;
        private final LRUCache<String, HBConnection> lruCache;

        public ConnectCallbackImpl(ZGHBDevice device, BaseHandler baseHandler, LRUCache<String, HBConnection> lruCache) {
            this.device = device;
            this.baseHandler = baseHandler;
            this.lruCache = lruCache;
        }

        @Override
        public void onClose() {
            future.setValue(false);
            lruCache.remove(device.getMacAddress());
            Log.i(TAG, "onClose");
        }

        @Override
        public void onConnected() {
            future.setValue(true);
            device.setStatus(Status.CONNECTED);
            baseHandler.postEvent(device);
            Log.i(TAG, "onConnected." + device.getMacAddress());
        }

        @Override
        public void onConnecting() {
            Log.i(TAG, "onConnecting..." + device.getMacAddress());
        }

        @Override
        public void onDisconnected() {
            device.setStatus(Status.DISCONNECT);
            baseHandler.postEvent(device);
            Log.i(TAG, "onDisconnected." + device.getMacAddress());
        }

        public boolean syncConnect() {
            return syncConnect(15000);
        }

        /**
         * A timeout of 0 waits on the future with no limit. Any throwable, such as a timeout, is
         * logged and reported as false.
         */
        public boolean syncConnect(int timeout) {
            try {
                if (timeout == 0) {
                    return future.getValue();
                } else {
                    return future.getValue(timeout);
                }
            } catch (Throwable e) {
                Log.i(TAG, " throwable " + e.getMessage());
                return false;
            }
        }
    }

    @Keep
    public Observable<byte[]> request(String macAddress, byte controller, byte responseControlFlag, byte[] payload) {
        // Defaults to a write that expects a write response at the link level.
        return request(macAddress, controller, responseControlFlag, payload, false);
    }

    /**
     * Sends a frame and waits up to 5000 ms for the first notification with the given response
     * control flag from the same device, then emits its payload. Every failure, including a write
     * failure, a timeout or an unknown or unconnectable device, is reported through onError. The
     * write lock is held for the whole wait, so other requests, writes and scan filtering wait
     * behind it.
     */
    @Keep
    public Observable<byte[]> request(String macAddress, byte controller, byte responseControlFlag, byte[] payload, boolean withoutResponse) {
        return writeLock(
                emitter -> {
                    if (handlerStatus == HandlerStatus.SHUTDOWN) {
                        emitter.onError(new RuntimeException("handler shutdown."));
                        return;
                    }

                    if (isPause()) {
                        emitter.onError(new RuntimeException("The handler has paused."));
                        return;
                    }

                    // The device must still be in the store from an earlier onFilter call;
                    // otherwise this fails with "Not found device."
                    final ZGHBDevice zgHBDevice = devices.fetch(macAddress);
                    if (zgHBDevice != null) {
                        final HBConnection hbConnection = fetch(zgHBDevice, new ZGHBReceiveCallback(zgHBDevice, this));
                        if (hbConnection == null) {
                            emitter.onError(new RuntimeException("write failed."));
                        } else {
                            Subscriber subscriber = null;
                            try {
                                final ResultFuture<byte[]> resultFuture = new ResultFuture<>();
                                // Registered before the write so that a reply arriving before
                                // getValue is called is not lost.
                                subscriber = (event, data, _target) -> {
                                    Log.i(TAG, HexUtil.bytesToHex(data));
                                    // Replies with the same flag that come from another device are
                                    // ignored.
                                    if (_target.equals(zgHBDevice)) {
                                        resultFuture.setValue(data);
                                    }
                                };
                                subscribe(responseControlFlag, subscriber);
                                boolean result = ZGHBWriteUtils.write(sequenceUtils.nextByteSeq(macAddress), controller, payload, hbConnection, withoutResponse, ZGHBWriteUtils.getWriteVersion(zgHBDevice.getBleVersion()));
                                if (!result) {
                                    // Setting a throwable makes the getValue below throw at once
                                    // instead of waiting out the 5000 ms.
                                    resultFuture.setThrowable(new RuntimeException("write failed."));
                                }
                                byte[] ret = resultFuture.getValue(5000);
                                emitter.onNext(ret);
                            } catch (Throwable throwable) {
                                emitter.onError(throwable);
                            } finally {
                                // The subscriber is removed on every path, so it never outlives
                                // this request.
                                if (subscriber != null) {
                                    unSubscribe(subscriber);
                                }
                            }
                        }
                    } else {
                        emitter.onError(new RuntimeException("Not found device."));
                    }
                }
        );
    }

    public boolean isPause() {
        return isPause;
    }

    @Keep
    public Observable<Boolean> write(String macAddress, byte controller, byte[] payload) {
        return write(macAddress, controller, payload, false);
    }


    /**
     * Sends a frame without waiting for any device reply and emits the boolean result of
     * ZGHBWriteUtils.write. It uses the same lookup, connection and sequence rules as request.
     */
    @Keep
    public Observable<Boolean> write(String macAddress, byte controller, byte[] payload, boolean withoutResponse) {
        return writeLock(
                emitter -> {

                    if (handlerStatus == HandlerStatus.SHUTDOWN) {
                        emitter.onError(new RuntimeException("handler shutdown."));
                        return;
                    }

                    if (isPause()) {
                        emitter.onError(new RuntimeException("The handler has paused."));
                        return;
                    }

                    final ZGHBDevice zgHBDevice = devices.fetch(macAddress);
                    if (zgHBDevice != null) {
                        final HBConnection hbConnection = fetch(zgHBDevice, new ZGHBReceiveCallback(zgHBDevice, this));
                        if (hbConnection == null) {
                            emitter.onError(new RuntimeException("write failed."));
                        } else {
                            emitter.onNext(ZGHBWriteUtils.write(sequenceUtils.nextByteSeq(macAddress), controller, payload, hbConnection, withoutResponse, ZGHBWriteUtils.getWriteVersion(zgHBDevice.getBleVersion())));
                        }
                    } else {
                        emitter.onError(new RuntimeException("Not found device."));
                    }
                }
        );
    }


    @Keep
    public void addMacAddress(String macAddress) {
        writeLock(
                emitter -> {
                    macAddresses.add(macAddress);
                    emitter.onNext(true);
                }
        ).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + macAddress);
            }
        });
    }

    /**
     * Compares the current allow-list with the given list. MACs reported as new are added, and
     * MACs reported as removed get the same treatment as removeMacAddress: the device is dropped
     * from the store and any cached connection is disconnected and removed.
     */
    @Keep
    public void updateMacList(List<String> macAddress) {
        writeLock(
                emitter -> {
                    // A copy of the set is taken so that the comparison does not read the set
                    // while the callbacks below change it.
                    List<String> oldMacList = new ArrayList<>(macAddresses.size());
                    oldMacList.addAll(macAddresses);
                    CompareUtils.compareList(oldMacList, macAddress)
                            .filter(String::equals)
                            .newList(o -> {
                                macAddresses.add(o);
                                Log.i("updateMacList", toString() + " new mac " + o);
                            })
                            .remove(o -> {
                                macAddresses.remove(o);
                                devices.remove(o);
                                HBConnection hbConnection = lruCache.fetch(o);
                                if (hbConnection != null) {
                                    hbConnection.disconnect();
                                    lruCache.remove(o);
                                }
                                Log.i("updateMacList", toString() + " remove mac " + o);
                            }).execute();

                    emitter.onNext(true);
                }
        ).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + macAddress.toString());
            }
        });
    }

    @Keep
    public void removeMacAddress(String macAddress) {
        writeLock(
                emitter -> {
                    macAddresses.remove(macAddress);
                    devices.remove(macAddress);
                    HBConnection hbConnection = lruCache.fetch(macAddress);
                    if (hbConnection != null) {
                        hbConnection.disconnect();
                        lruCache.remove(macAddress);
                    }
                    emitter.onNext(true);
                }
        ).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "remove mac address succeed : " + macAddress);
            }
        });
    }

    /**
     * Runs every 10000 ms, as the annotation declares. Each stored device without a cached
     * connection is marked OFFLINE, and every stored device is posted, whether or not its status
     * changed. This method does not take the write lock.
     */
    @PeriodCheck(milliseconds = 10000)
    public void deviceStatusCheck() {
        devices.forEach((key, value) -> {
            if (!lruCache.contain(key)) {
                ZGHBDevice device = value.getObj();
                device.setStatus(Status.OFFLINE);
            }
            postEvent(value.getObj());
        });
    }

    /**
     * Runs the firmware update on a new thread and holds the write lock for the whole update, so
     * requests, writes and scan filtering wait until it ends. Every outcome is reported once, on
     * the main thread, through otaCallback.
     */
    public void startOTA(String macAddress, byte[] ota, OTACallback otaCallback) {

        new Thread(() -> {
            lockUtils.writeLock(() -> {
                    ZGHBDevice zgHBDevice = devices.fetch(macAddress);
                    if (zgHBDevice == null) {
                        mHandler.post(() -> {
                            otaCallback.onFailed(new RuntimeException("Not found device."));
                        });
                        return;
                    }
                    isOTA = true;
                    // Every cached data connection is dropped before the dedicated OTA connection
                    // is opened.
                    lruCache.removeAll((key, value) -> value.disconnect());
                    HBConnection hbConnection = connect(zgHBDevice);
                    if (hbConnection == null) {
                        Log.i(TAG, "hbConnection");
                        mHandler.post(() -> {
                            otaCallback.onFailed(OTAException.DISCONNECT);
                        });
                    } else {
                        try {
                            int writeVersion = ZGHBWriteUtils.getWriteVersion(zgHBDevice.getBleVersion());
                            ZGOTAReceiveCallback otaReceiveCallback = new ZGOTAReceiveCallback();
                            hbConnection.setReceiveCallback(otaReceiveCallback);
                            Log.i(TAG, " start step one ");
                            // Step one sends the start command. Step two streams the image in
                            // segments. Step three sends the CRC of the whole image and reads the
                            // device's final verdict.
                            if (!stepOne(otaReceiveCallback, hbConnection, writeVersion)) {
                                onFailed(hbConnection, otaCallback, OTAException.STEP_ONE_FAILED);
                                Log.i(TAG, "step one failed");
                                return;
                            }
                            Log.i(TAG, " start step two ");
                            try {
                                if (!stepTwo(otaReceiveCallback, hbConnection, otaCallback, ota, writeVersion)) {
                                    Log.i(TAG, "step two failed");
                                    onFailed(hbConnection, otaCallback, OTAException.STEP_TWO_FAILED);
                                    return;
                                }
                            } catch (Exception exception) {
                                Log.i(TAG, "step two failed");
                                // OTAException instances carrying a device result code are passed
                                // on unchanged; any other exception becomes STEP_TWO_FAILED.
                                onFailed(hbConnection, otaCallback, exception instanceof OTAException ? (OTAException) exception : OTAException.STEP_TWO_FAILED);
                                return;
                            }
                            Log.i(TAG, " start step three ");
                            OTAResponse otaResponse = stepThree(otaReceiveCallback, hbConnection, ota, writeVersion);
                            // A null response means the CRC write itself failed; a non-null
                            // response that is not OK carries the device's result code into the
                            // exception.
                            boolean result = otaResponse != null && otaResponse.isOk();
                            if (!result) {
                                onFailed(hbConnection, otaCallback, otaResponse == null ? OTAException.STEP_THREE_FAILED : new OTAException(otaResponse.getResultCode()));
                                Log.i(TAG, "step three failed");
                            } else {
                                onComplete(hbConnection, otaCallback);
                            }
                        } catch (Throwable throwable) {
                            Log.i(TAG, String.valueOf(throwable.getMessage()));
                            onFailed(hbConnection, otaCallback, OTAException.DISCONNECT);
                        }
                    }
                }
            );
        }).start();
    }

    /**
     * Closes the OTA connection, which is never cached, posts success to the main thread and
     * clears the OTA flag.
     */
    private void onComplete(HBConnection hbConnection, OTACallback otaCallback) {
        hbConnection.disconnect();
        mHandler.post(otaCallback::onComplete);
        isOTA = false;
    }

    /**
     * Closes the OTA connection, posts the failure to the main thread and clears the OTA flag.
     */
    private void onFailed(HBConnection hbConnection, OTACallback otaCallback, OTAException throwable) {
        hbConnection.disconnect();
        mHandler.post(() -> {
            otaCallback.onFailed(throwable);
        });
        isOTA = false;
    }

    /**
     * Sends command 0x01 and waits up to 5000 ms for the device's answer. The payload is the write
     * version as a single byte when that version is above 0, and null otherwise. A missing answer
     * ends up as a throwable that startOTA handles.
     */
    private boolean stepOne(ZGOTAReceiveCallback receiveCallback, HBConnection hbConnection, int writeVersion) {
        final ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
        receiveCallback.setResultFuture(resultFuture);
        byte[] data = null;
        if (writeVersion > 0) {
            data = new byte[]{(byte) writeVersion};
        }
        if (!ZGHBWriteUtils.writeOTA((byte) 0x01, data, hbConnection, writeVersion)) {
            return false;
        }
        OTAResponse otaResponse = resultFuture.getValue(5000);


        return otaResponse.isOk();
    }

    /**
     * Computes the CRC of the whole image with 0 as the second argument and sends it with command
     * 0x03. It then waits up to 15000 ms for the device's verdict, and returns null if the write
     * itself fails.
     */
    private OTAResponse stepThree(ZGOTAReceiveCallback receiveCallback, HBConnection hbConnection, byte[] ota, int writeVersion) {
        final ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
        receiveCallback.setResultFuture(resultFuture);
        int crc = CrcUtils.generateCRC(ota, 0);
        byte[] crcPayload = ByteUtil.toBytes(crc);
        Log.i(TAG, " crc " + crc + " crc hex " + HexUtil.bytesToHex(crcPayload) + " writeVersion " + writeVersion);
        if (!ZGHBWriteUtils.writeOTA((byte) 0x03, crcPayload, hbConnection, writeVersion)) {
            return null;
        }
        OTAResponse otaResponse = resultFuture.getValue(15000);
        Log.i(TAG, " response " + otaResponse.toString());
        return otaResponse;
    }

    private boolean stepTwo(ZGOTAReceiveCallback receiveCallback, HBConnection hbConnection, OTACallback otaCallback, byte[] ota, int writeVersion) {
        // Four bytes of the transport maximum are left out of each segment. For example, a maximum
        // of 244 gives 240 image bytes per segment.
        int preByteLength = ZGHBWriteUtils.getTransportMaxLength(hbConnection, writeVersion) - 4;
        int maxSeg;
        // Segment count is the image length divided by the segment size, rounded up. For example,
        // 1000 bytes in 240-byte segments gives 4 remaining 40, so maxSeg is 5: four 240-byte
        // segments and a final 40-byte one.
        if (ota.length % preByteLength == 0) {
            maxSeg = ota.length / preByteLength;
        } else {
            maxSeg = (ota.length / preByteLength) + 1;
        }
        // Progress is the percentage per segment; with maxSeg 5 the factor is 20, so an
        // acknowledgement of segment 3 reports 60.
        float factor = 100.0f / maxSeg;

        Log.i(TAG, "maxSeg " + maxSeg + " factor " + factor);
        try {
            // The next segment is taken from the sequence number acknowledged by the device
            for (int i = 0; ; ) {

                byte[] bytes;
                // Only the final segment is shorter; each frame is two header bytes plus the
                // segment's image bytes (242 and 42 in the example above).
                if (i == maxSeg - 1) {
                    int length = ota.length - preByteLength * i;
                    bytes = new byte[length + 2];
                    Log.i(TAG, "last length " + length);
                    System.arraycopy(ota, preByteLength * i, bytes, 2, length);
                } else {
                    bytes = new byte[preByteLength + 2];
                    System.arraycopy(ota, preByteLength * i, bytes, 2, preByteLength);
                }
                // Two-byte big-endian segment sequence header
                int seq = (i & 0xFF00) >> 8 & 0xFF;
                bytes[0] = (byte) seq;
                seq = i & 0xFF;
                bytes[1] = (byte) seq;
                OTAResponse stepTwoResponse = null;

                // Each frame is tried up to 10 times with a 3000 ms wait per try. A
                // RuntimeException, such as a missed reply, triggers a retry, while a write that
                // returns false aborts the step at once.
                for (int j = 0; j < 10; j++) {
                    try {
                        final ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
                        receiveCallback.setResultFuture(resultFuture);
                        Log.i(TAG, " b " + HexUtil.bytesToHex(bytes));
                        if (!ZGHBWriteUtils.writeOTA((byte) 0x02, bytes, hbConnection, writeVersion)) {
                            return false;
                        }
                        stepTwoResponse = resultFuture.getValue(3000);
                        break;
                    } catch (RuntimeException warning) {
                        Log.e(TAG, "time out retry");
                    }
                }
                // All 10 tries failed without a reply, so the step fails.
                if (stepTwoResponse == null) {
                    return false;
                }
                Log.i(TAG, "stepTwoResponse: " + stepTwoResponse);
                if (!stepTwoResponse.isOk()) {
                    throw new OTAException(stepTwoResponse.getResultCode());
                }

                byte[] recSeq = stepTwoResponse.getPayload();

                // The acknowledgement payload holds the sequence number the device accepted, as
                // two big-endian bytes.
                int recInt = ((recSeq[0] & 0xFF) << 8) | (recSeq[1] & 0xFF);

                mHandler.post(() -> otaCallback.onProgress((int) (recInt * factor)));

                Log.i(TAG, "recSeq " + recInt);

                // The step succeeds only when the device acknowledges the last segment index,
                // maxSeg - 1.
                if (recInt == maxSeg - 1) {
                    return true;
                }
                // The next segment follows the acknowledged one, so if the device acknowledges an
                // earlier segment, sending resumes from that point.
                i = recInt + 1;
            }
        } catch (Throwable throwable) {
            Log.e(TAG, String.valueOf(throwable.getMessage()));
            throw throwable;
        }
    }

    /**
     * Wraps body in an Observable created through RxJavaUtils. The body runs inside the lockUtils
     * write lock, and onComplete always follows it, even when the body throws.
     */
    private <T> Observable writeLock(Consumer<ObservableEmitter<T>> body) {

        return RxJavaUtils.<T>create((emitter -> lockUtils.writeLock(() -> {
            try {
                body.accept(emitter);
            } finally {
                emitter.onComplete();
            }
        })));
    }
}

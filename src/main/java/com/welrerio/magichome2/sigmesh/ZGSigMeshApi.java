/*
 * Wraps the mesh library's MeshManagerApi and a BleConnection in one process-wide object that
 * scans, connects, identifies, provisions and sends messages to Bluetooth mesh nodes. Outgoing
 * PDUs built by the manager go to the connection through onMeshPduCreated and sendProvisioningPdu,
 * and notifications from the connection go back to the manager through onNotificationReceived.
 * Library and connection callbacks are turned into LocalBroadcastManager intents with the actions
 * BLUETOOTH_MANAGER_EVENT_ACTION, PROVISIONING_EVENT_ACTION, MESH_MESSAGE_ACTION and
 * NETWORK_UPDATE_ACTION. Request methods register a one-shot receiver for those intents and often
 * a main-thread timeout, and both paths unregister it before reporting to the caller's Function.
 * Provisioning relies on identifyNode having run first, because only the state callbacks fill in
 * the unprovisioned node that startProvisioning needs.
 */
package com.welrerio.magichome2.sigmesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.os.HandlerCompat;

import ble.BleConnection;
import ble.BleCallbacks;

import device.util.AdvertisementParser;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.arch.core.util.Function;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.MeshBeacon;
import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.MeshManagerCallbacks;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.MeshProvisioningStatusCallbacks;
import no.nordicsemi.android.mesh.MeshStatusCallbacks;
import no.nordicsemi.android.mesh.NetworkKey;
import no.nordicsemi.android.mesh.UnprovisionedBeacon;
import no.nordicsemi.android.mesh.data.MeshNetworkDao;
import no.nordicsemi.android.mesh.logger.MeshLogger;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.AccessMessage;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyAdd;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.mesh.transport.ConfigBeaconGet;
import no.nordicsemi.android.mesh.transport.ControlMessage;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.TimeGet;
import no.nordicsemi.android.mesh.transport.VendorModelMessageAcked;
import no.nordicsemi.android.mesh.transport.VendorModelMessageStatus;
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods;
import no.nordicsemi.android.mesh.utils.MeshParserUtils;

public class ZGSigMeshApi implements MeshProvisioningStatusCallbacks, MeshStatusCallbacks, MeshManagerCallbacks, BleCallbacks, MeshLogger.LogHandler {
    /**
     * Volatile so the double-checked locking in init publishes a fully built instance to other
     * threads.
     */
    private static volatile ZGSigMeshApi instance = null;


    private final MeshManagerApi meshManager;
    private Context context;
    private BleConnection bt;
    private UnprovisionedMeshNode unprovisionedNode;
    /**
     * Keeps only the latest message per source address, overwriting older ones; broadcast
     * receivers get just the address and read the message from here, and disconnect clears it.
     */
    private Map<Integer, MeshMessage> meshMessages = new ConcurrentHashMap();

    private boolean loggingEnabled;
    /**
     * Set by startProvisioning and cleared by its receiver, so a second call while a run is active
     * is answered with null at once.
     */
    private AtomicBoolean provisioningInProgress = new AtomicBoolean(false);

    /**
     * Runs the request timeouts; each timeout is posted with a string token so a receiver can
     * cancel it with removeCallbacksAndMessages when a reply arrives first.
     */
    private Handler mainHandler;

    private ZGSigMeshApi(Context context) {
        this.context = context;


        // 设置日志
        MeshLogger.setLogHandler(this);

        bt = new BleConnection(context);
        bt.setGattCallbacks(this);
        // An async handler, so its messages are not held back by synchronization barriers on the
        // main looper.
        mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());

        // 通过反射将数据库写入线程池替换为单线程执行器
        try {
            String dbClassName = "no.nordicsemi.android.mesh.MeshNetworkDb";

            // Replaces the static databaseWriteExecutor of the library's database class with a
            // single-thread executor, so queued database writes run one at a time in submission
            // order; this is done before the MeshManagerApi is created, and if it fails the error
            // is only printed and construction goes on.
            Class<?> dbClazz = Class.forName(dbClassName);
            Field threadField = dbClazz.getDeclaredField("databaseWriteExecutor");
            threadField.setAccessible(true);
            Executor threaded = Executors.newSingleThreadExecutor();

            threadField.set(null, threaded);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化
        meshManager = new MeshManagerApi(this.context);
        meshManager.setMeshManagerCallbacks(this);
        meshManager.setProvisioningStatusCallbacks(this);
        meshManager.setMeshStatusCallbacks(this);
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged and their context
     * is ignored.
     */
    public static ZGSigMeshApi init(Context context) {
        if (instance == null) {
            synchronized (ZGSigMeshApi.class) {
                if (instance == null) {
                    instance = new ZGSigMeshApi(context);
                }
            }
        }

        return instance;
    }

    /**
     * Throws unless init has run at least once in this process.
     */
    public static ZGSigMeshApi getInstance() {
        if (instance == null) {
            throw new RuntimeException("This class needs to call init to get the instance. Are you sure you have called the init method?");
        }
        return instance;
    }

    /**
     * Receivers tell connection events apart by the "type" extra; the device, when known, is
     * stored under the BluetoothDevice.EXTRA_NAME key.
     */
    private Intent newConnectionIntent(String type, BluetoothDevice device) {
        Intent intent = new Intent("BLUETOOTH_MANAGER_EVENT_ACTION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_NAME, device);
        }
        return intent;
    }

    /**
     * The provisioning state code is stored under the class name of ProvisioningState.States. Receivers
     * read it with -1 as the missing value.
     */
    private Intent newProvisioningIntent(int status) {
        Intent intent = new Intent("PROVISIONING_EVENT_ACTION");
        intent.setPackage(context.getPackageName());
        intent.putExtra(ProvisioningState.States.class.getName(), status);
        return intent;
    }

    /**
     * The "address" extra is a key into meshMessages for received messages, or the destination for
     * transaction failures.
     */
    private Intent newMeshMessageIntent(String type, int src) {
        Intent intent = new Intent("MESH_MESSAGE_ACTION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("address", src);
        return intent;
    }

    /**
     * Carries NETWORK_TYPE_UPDATE, NETWORK_TYPE_IMPORTED or NETWORK_TYPE_IMPORT_FAILED in the
     * "type" extra.
     */
    private Intent newNetworkIntent(String type) {
        Intent intent = new Intent("NETWORK_UPDATE_ACTION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        return intent;
    }

    /**
     * Returns null when the scan record or its bytes are missing or when beacon parsing throws.
     */
    private ExtendedBluetoothDevice toExtendedDevice(ScanResult scanResult){
        if (scanResult.getScanRecord() == null) return null;
        if (scanResult.getScanRecord().getBytes() == null) return null;
        try {
            // When the advertisement holds mesh beacon data, the parsed beacon is kept on the
            // device so identifyNode can read its UUID later.
            byte[] meshBeaconData = meshManager.getMeshBeaconData(scanResult.getScanRecord().getBytes());
            if (meshBeaconData != null) {
                MeshBeacon beacon = meshManager.getMeshBeacon(meshBeaconData);
                return new ExtendedBluetoothDevice(scanResult, beacon);
            } else {
                return new ExtendedBluetoothDevice(scanResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取蓝牙连接
     */
    public BleConnection getConnection() {
        return bt;
    }

    /**
     * 获取扫描到的带有特定格式的蓝牙设备
     */
    public ExtendedBluetoothDevice getMeshDeviceFromScan(ScanResult scanResult) {
        // Accepts only advertisements whose name starts with "IOTM".
        if (scanResult.getScanRecord() == null) return null;
        if (scanResult.getScanRecord().getDeviceName() == null || !scanResult.getScanRecord().getDeviceName().startsWith("IOTM")) {
            return null;
        }
        if (scanResult.getScanRecord().getBytes() == null) return null;
        // Devices that advertise the provisioning service are accepted directly; the rest need
        // manufacturer data whose first company key passes AdvertisementParser.isValidHeader.
        if (scanResult.getScanRecord().getServiceData(ParcelUuid.fromString(MeshManagerApi.MESH_PROVISIONING_UUID.toString())) == null) {
            SparseArray manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData.size() != 0 && AdvertisementParser.isValidHeader(manufacturerData.keyAt(0))) {
                return this.toExtendedDevice(scanResult);
            } else {
                return null;
            }
        } else {
            return this.toExtendedDevice(scanResult);
        }
    }

    /**
     * 获取扫描到的与特定节点匹配的蓝牙设备
     */
    public ExtendedBluetoothDevice getMeshDeviceForNode(ScanResult result, ProvisionedMeshNode node) {
        // Looks for a provisioned node advertising the proxy service; both the network and the
        // proxy service data are required, otherwise null.
        if (this.meshManager.getMeshNetwork() == null) return null;
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) return null;

        byte[] serviceData = scanRecord.getServiceData(ParcelUuid.fromString(BleConnection.MESH_PROXY_UUID.toString()));
        if (serviceData == null) return null;

        // 查询特定的节点
        if (node != null) {
            // With a node given, only a node-identity advertisement that matches that one node is
            // accepted; network-identity advertisements are rejected in this branch.
            if (this.meshManager.isAdvertisedWithNodeIdentity(serviceData)) {
                boolean match = this.meshManager.nodeIdentityMatches(node, serviceData);
                if (match) return this.toExtendedDevice(result);
            }
            return null;
        }

        // 查询 1. 网络标识广播的网络匹配，2. 节点标识广播的节点匹配
        if (this.meshManager.isAdvertisingWithNetworkIdentity(serviceData)) {

            // Without a node, a network-identity advertisement must match the loaded network's ID,
            // and a node-identity advertisement must match any node of the network.
            boolean match = this.meshManager.networkIdMatches(serviceData);
            if (match) {
                return this.toExtendedDevice(result);
            }
        } else if (this.meshManager.isAdvertisedWithNodeIdentity(serviceData) && this.meshManager.getMeshNetwork() != null) {
            for (ProvisionedMeshNode networkNode : this.meshManager.getMeshNetwork().getNodes()) {
                boolean match = this.meshManager.nodeIdentityMatches(networkNode, serviceData);
                if (match) return this.toExtendedDevice(result);
            }
        }

        return null;
    }

    /**
     * Returns null when nothing has been received from src since the last disconnect.
     */
    public MeshMessage getMeshMessage(int src) {
        return this.meshMessages.get(src);
    }

    public MeshNetwork getMeshNetwork() {
        return this.meshManager.getMeshNetwork();
    }

    /**
     * 使用Dao层查询网络，需要在子线程里进行操作
     */
    private void fetchNetworkFromDao(String meshNetworkName, Function<MeshNetwork, Void> resultCallback) {
        // Reads the manager's private mMeshNetworkDao field and queries it by name; the query must
        // not run on the main thread, which getMeshNetworkAsync takes care of.
        try {
            Class meshClazz = this.meshManager.getClass();
            Field field = meshClazz.getDeclaredField("mMeshNetworkDao");
            field.setAccessible(true);
            MeshNetworkDao dao = (MeshNetworkDao) field.get(meshManager);
            MeshNetwork meshNetwork = dao.getMeshNetwork(meshNetworkName);

            // The callback always runs on the main looper, with the loaded network or, when
            // anything throws, null.
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                resultCallback.apply(meshNetwork);
            });

        } catch (Exception e) {
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                resultCallback.apply(null);
            });
            e.printStackTrace();
        }

    }

    public void getMeshNetworkAsync(String meshNetworkName, Function<MeshNetwork, Void> resultCallback) {
        // Starts a new thread on every call; the result is delivered on the main thread by
        // fetchNetworkFromDao.
        new Thread(() -> {
            fetchNetworkFromDao(meshNetworkName, resultCallback);
        }).start();
    }

    /**
     * Sends a request with parameters 0x80 0x01 to the node and reports the hex ID taken from the
     * reply, or null when not connected or after 8000 ms without a matching reply.
     */
    public void requestSecurityId(ProvisionedMeshNode node, int appKeyIndex, Function<String, Void> result) {
        if (!this.isConnected()) {
            Log.i("ZGSigMeshApi", "bindAppKey failed: no device connect");
            if (result != null) {
                result.apply(null);
            }
            return;
        }

        if (result != null) {
            BroadcastReceiver securityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String type = intent.getStringExtra("type");
                    if ("MESH_MESSAGE_TYPE_RECEIVED".equals(type)) {

                        int receivedAddress = intent.getIntExtra("address", -1);
                        // A missing address arrives as -1 and is skipped.
                        if (receivedAddress >= 0) {

                            MeshMessage receivedMsg = ZGSigMeshApi.this.getMeshMessage(receivedAddress);
                            // Other messages from the node are ignored and the receiver stays
                            // registered, so unrelated traffic does not end the request.
                            if (!ZGSigMeshApi.this.isSecurityIdResponse(receivedMsg)) return;

                            ZGSigMeshApi.this.unregisterReceiver(this);
                            // The token is the same string literal used when posting; Handler
                            // compares tokens by identity and Java interns literals, so the
                            // pending timeout is removed.
                            ZGSigMeshApi.this.mainHandler.removeCallbacksAndMessages("getSecurityIdTimeout");
                            byte[] parameters = ((VendorModelMessageStatus) receivedMsg).getParameters();
                            // The hex string starts at index 2, after the 0x80 0x01 header that
                            // isSecurityIdResponse checked.
                            String securityId = MeshParserUtils.bytesToHex(parameters, 2, 8, false);
                            result.apply(securityId);
                        }
                    }
                }
            };
            this.registerReceiver(securityReceiver, new IntentFilter("MESH_MESSAGE_ACTION"));
            // Without a result callback no receiver or timeout is set and the request is only
            // sent.
            HandlerCompat.postDelayed(this.mainHandler, () -> {
                this.onSecurityIdTimeout(securityReceiver, result);
            }, "getSecurityIdTimeout", 8000L);
        }

        int dst = node.getUnicastAddress();
        // As signed bytes, -128 and 1 are 0x80 and 0x01, the header that isSecurityIdResponse
        // looks for in the reply.
        byte[] parameters = new byte[]{-128, 1};
        // Type 0 takes the acknowledged path of sendVendorMessage, so the key index must exist in
        // the network; if sending fails, only the timeout reports null.
        getInstance().sendVendorMessage(dst, 0, 0xD05A47, parameters, appKeyIndex);
    }

    public UnprovisionedMeshNode getUnprovisionedNode() {
        return this.unprovisionedNode;
    }

    /**
     * The callback gets true on BLUETOOTH_TYPE_DEVICE_READY and false on
     * BLUETOOTH_TYPE_DISCONNECTED; connecting and connected events leave the receiver waiting, and
     * there is no separate timeout here.
     */
    public void connectDevice(ExtendedBluetoothDevice device, Function<Boolean, Void> connectResult) {
        if (connectResult != null) {
            BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getStringExtra("type");
                    if (action == null) return;

                    if (!action.equals("BLUETOOTH_TYPE_DEVICE_READY")) {
                        if (!action.equals("BLUETOOTH_TYPE_DISCONNECTED")) return;
                        ZGSigMeshApi.this.unregisterReceiver(this);
                        connectResult.apply(Boolean.FALSE);

                    } else {
                        ZGSigMeshApi.this.unregisterReceiver(this);
                        connectResult.apply(Boolean.TRUE);
                    }
                }
            };
            this.registerReceiver(connectionReceiver, new IntentFilter("BLUETOOTH_MANAGER_EVENT_ACTION"));
        }

        // Connects with retry(3, 200) and a 10000 ms timeout; the result arrives only through the
        // connection callbacks turned into broadcasts.
        this.bt.connect(device.getDevice())
                .retry(3, 200)
                .timeout(10000L).enqueue();
    }

    /**
     * Clears the provisioning state and cached messages before disconnecting, so later lookups
     * cannot return data from the old link.
     */
    public void disconnect() {
        this.unprovisionedNode = null;
        this.meshMessages.clear();
        this.bt.disconnect().enqueue();
    }

    /**
     * Sends ConfigAppKeyAdd to the node and reports whether the returned status is successful,
     * false when not connected or after 10000 ms without a status.
     */
    public void bindAppKey(NetworkKey networkKey, ApplicationKey appKey, ProvisionedMeshNode node, Function<Boolean, Void> result) {
        if (!this.isConnected()) {
            Log.i("ZGSigMeshApi", "bindAppKey failed: no device connect");
            if (result != null) {
                result.apply(false);
            }
            return;
        }

        if (result != null) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String evtType = intent.getStringExtra("type");
                    if ("MESH_MESSAGE_TYPE_RECEIVED".equals(evtType)) {

                        int src = intent.getIntExtra("address", -1);
                        MeshMessage messageReceived = getMeshMessage(src);
                        // 0x8003 is the Config AppKey Status opcode; other messages, or an unknown
                        // address that maps to null, leave the receiver waiting.
                        if (messageReceived == null || messageReceived.getOpCode() != 0x8003) return;
                        mainHandler.removeCallbacksAndMessages("bindAppKeyTimeout");

                        unregisterReceiver(this);
                        ConfigAppKeyStatus appKeyStatus = (ConfigAppKeyStatus) messageReceived;
                        result.apply(appKeyStatus.isSuccessful());
                    }
                }
            };
            // Here the timeout is posted before the receiver is registered; both are set up before
            // the PDU is created.
            HandlerCompat.postDelayed(this.mainHandler, () -> {
                this.onBindAppKeyTimeout(receiver, result);
            }, "bindAppKeyTimeout", 10000L);
            this.registerReceiver(receiver, new IntentFilter("MESH_MESSAGE_ACTION"));
        }

        ConfigAppKeyAdd appKeyAddMessage = new ConfigAppKeyAdd(networkKey, appKey);
        // The PDU goes out through onMeshPduCreated, which hands it to the connection.
        this.meshManager.createMeshPdu(node.getUnicastAddress(), appKeyAddMessage);
    }

    /**
     * Starts identification of an unprovisioned device and reports true once the capabilities
     * state arrives, false on disconnect or after 10000 ms.
     */
    public void identifyNode(ExtendedBluetoothDevice meshDevice, Function<Boolean, Void> result) {
        if (!this.bt.isConnected()) {
            Log.i("ZGSigMeshApi", "identifyNode failed: not device connected");
            if (result != null) {
                result.apply(false);
            }
            return;
        }

        if (result != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("BLUETOOTH_MANAGER_EVENT_ACTION");
            filter.addAction("PROVISIONING_EVENT_ACTION");

            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() == null) return;
                    switch (intent.getAction()) {
                        case "PROVISIONING_EVENT_ACTION": {
                            // A missing state code arrives as -1 and is ignored.
                            int provisioningStatus = intent.getIntExtra(ProvisioningState.States.class.getName(), -1);
                            if (provisioningStatus == -1) return;
                            ProvisioningState.States state = ProvisioningState.States.fromStatusCode(provisioningStatus);
                            // Reaching PROVISIONING_CAPABILITIES means onProvisioningStateChanged
                            // has stored the node with its capabilities, which startProvisioning
                            // depends on.
                            if (state == ProvisioningState.States.PROVISIONING_CAPABILITIES) {
                                mainHandler.removeCallbacksAndMessages("identifyNodeTimeout");
                                unregisterReceiver(this);
                                result.apply(true);
                                return;
                            }
                            return;
                        }
                        case "BLUETOOTH_MANAGER_EVENT_ACTION": {
                            if (!"BLUETOOTH_TYPE_DISCONNECTED".equals(intent.getStringExtra("type")))
                                return;
                            mainHandler.removeCallbacksAndMessages("identifyNodeTimeout");
                            unregisterReceiver(this);
                            result.apply(false);
                            return;
                        }
                    }
                }
            };
            this.registerReceiver(receiver, filter);
            HandlerCompat.postDelayed(this.mainHandler, () -> {
                this.onIdentifyNodeTimeout(receiver, result);
            }, "identifyNodeTimeout", 10000L);
        }

        // The device UUID comes from the stored beacon when there is one, otherwise from the
        // provisioning service data; if neither is present nothing is sent and only the timeout
        // reports.
        UnprovisionedBeacon unprovisionedBeacon = (UnprovisionedBeacon) meshDevice.getBeacon();
        if (unprovisionedBeacon != null) {
            this.meshManager.identifyNode(unprovisionedBeacon.getUuid(), 5);
        } else {
            ScanRecord record = meshDevice.scanResult.getScanRecord();
            if (record != null) {
                byte[] serviceData = record.getServiceData(new ParcelUuid(BleConnection.MESH_PROVISIONING_UUID));
                if (serviceData != null) {
                    UUID uuid = this.meshManager.getDeviceUuid(serviceData);
                    this.meshManager.identifyNode(uuid, 5);
                }
            }
        }
    }

    /**
     * Reports true or false on the first import result; NETWORK_TYPE_UPDATE broadcasts are ignored
     * and there is no timeout.
     */
    public void importNetwork(String json, Function<Boolean, Void> result) {
        if (result != null) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String type = intent.getStringExtra("type");
                    if ("NETWORK_TYPE_IMPORTED".equals(type)) {
                        ZGSigMeshApi.this.unregisterReceiver(this);
                        result.apply(true);
                    } else if ("NETWORK_TYPE_IMPORT_FAILED".equals(type)) {
                        ZGSigMeshApi.this.unregisterReceiver(this);
                        result.apply(false);
                    }
                }
            };
            this.registerReceiver(receiver, new IntentFilter("NETWORK_UPDATE_ACTION"));
        }
        this.meshManager.importMeshNetworkJson(json);
    }

    /**
     * 开始配网，仅支持无OOB认证的节点
     */
    public void startProvisioning(int unicastAddress, Function<ProvisionedMeshNode, Void> result) {
        // A call made while provisioning is running gets null at once and does not disturb the
        // running one.
        if (this.provisioningInProgress.get()) {
            if (result != null) {
                result.apply(null);
            }
            return;
        }

        if (this.meshManager.getMeshNetwork() != null) {
            UnprovisionedMeshNode node = this.unprovisionedNode;
            // Only nodes whose capabilities offer no-OOB authentication are provisioned; any other
            // case, including no network or no node from identifyNode, falls through to the null
            // result at the end.
            if (node != null && node.getProvisioningCapabilities().getAvailableOOBTypes()
                    .contains(AuthenticationOOBMethods.NO_OOB_AUTHENTICATION)) {
                BroadcastReceiver receiver = null;
                try {
                    // Registered with or without a result callback: it is what clears the
                    // in-progress flag when provisioning ends.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("PROVISIONING_EVENT_ACTION");
                    filter.addAction("BLUETOOTH_MANAGER_EVENT_ACTION");
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getAction() == null) return;
                            if ("PROVISIONING_EVENT_ACTION".equals(intent.getAction())) {
                                int provisioningStatus = intent.getIntExtra(ProvisioningState.States.class.getName(), -1);
                                // Missing state codes arrive as -1 and are ignored.
                                if (provisioningStatus < 0) return;
                                ProvisioningState.States state = ProvisioningState.States.fromStatusCode(provisioningStatus);
                                // The provisioned node arrives as an extra set by
                                // onProvisioningCompleted. Other states leave provisioning
                                // in progress.
                                if (state == ProvisioningState.States.PROVISIONING_COMPLETE) {
                                    unregisterReceiver(this);
                                    provisioningInProgress.set(false);
                                    if (result != null) result.apply(intent.getParcelableExtra(ProvisionedMeshNode.class.getName()));
                                } else if (state == ProvisioningState.States.PROVISIONING_FAILED) {
                                    unregisterReceiver(this);
                                    provisioningInProgress.set(false);
                                    if (result != null) result.apply(null);
                                }
                            } else {
                                if (!"BLUETOOTH_MANAGER_EVENT_ACTION".equals(intent.getAction())) return;
                                // Losing the link ends provisioning with null and frees the flag.
                                if ("BLUETOOTH_TYPE_DISCONNECTED".equals(intent.getStringExtra("type"))) {
                                    unregisterReceiver(this);
                                    provisioningInProgress.set(false);
                                    if (result != null) result.apply(null);
                                }
                            }
                        }
                    };
                    this.registerReceiver(receiver, filter);
                    // The address is assigned in the network before startProvisioning so the new
                    // node is given that unicast address.
                    this.meshManager.getMeshNetwork().assignUnicastAddress(unicastAddress);
                    this.meshManager.startProvisioning(this.unprovisionedNode);
                    this.provisioningInProgress.set(true);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.unregisterReceiver(receiver);
                    if (result != null) {
                        result.apply(null);
                    }
                    this.provisioningInProgress.set(false);
                    return;
                }
            }
        }

        // Reached when the network or a suitable unprovisioned node is missing.
        if (result != null) {
            result.apply(null);
        }
    }

    /**
     * Ready needs both a link and the connection reporting itself ready, a stricter check than
     * isConnected.
     */
    public boolean isReady() {
        return this.bt.isConnected() && this.bt.isReady();
    }

    public boolean isConnected() {
        return this.bt.isConnected();
    }

    public boolean isDeviceStateMessage(MeshMessage meshMessage) {
        // Matches vendor status messages with opcode 22 only.
        return meshMessage instanceof VendorModelMessageStatus && meshMessage.getOpCode() == 22;
    }

    public boolean isSecurityIdResponse(MeshMessage meshMessage) {
        boolean result = false;
        // Also returns false for null, since instanceof is false for null.
        if (!(meshMessage instanceof VendorModelMessageStatus)) return false;

        byte[] statusParams = ((VendorModelMessageStatus) meshMessage).getParameters();
        // At least three bytes are needed so that there is data after the two-byte header.
        if (statusParams.length <= 2) return false;

        // Masking with 0xff compares the signed bytes as 0 to 255, so -128 matches 0x80.
        if ((statusParams[0] & 0xff) == 0x80 &&
                (statusParams[1] & 0xff) == 0x01)
            result = true;

        return result;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
    }

    /**
     * Errors are logged instead of thrown, so timeout and reply paths can call this freely, even
     * twice or with null.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.i("ZGSigMeshApi", "unregisterReceiver failed:  receiver " + receiver + " msg: " + e.getMessage());
        }
    }

    /**
     * 发送所有消息
     */
    public boolean sendVendorMessage(int dst, int type, int opCode, byte[] params, Integer appKeyIndex) {
        // 广播ID
        if (type == 1) {
            // Type 1 goes out unacknowledged through sendConfigBeaconGet and ignores appKeyIndex.
            return sendConfigBeaconGet(dst, opCode, params);
        }

        // Any other type needs an application key index that exists in the loaded network,
        // otherwise false.
        if (appKeyIndex == null) {
            return false;
        }

        if (this.meshManager.getMeshNetwork() == null) return false;
        ApplicationKey appKey = this.meshManager.getMeshNetwork().getAppKey(appKeyIndex);
        if (appKey == null) return false;

        // The return value only says a PDU was handed to the manager, not that the node answered.
        return this.sendAcknowledgedVendorMessage(dst, opCode, params, appKey);
    }

    /**
     * 发送没有ack的信息
     */
    public boolean sendConfigBeaconGet(int dst, int opCode, byte[] parameters) {
        // Returns false when not connected or when building the message throws.
        if (!this.bt.isConnected()) return false;

        try {
            // Carries the caller's opcode and parameters in a ConfigBeaconGet subclass, so no
            // application key is needed.
            RawConfigBeaconGet message = new RawConfigBeaconGet(opCode, parameters);
            this.meshManager.createMeshPdu(dst, message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 发送有ack的信息
     */
    public boolean sendAcknowledgedVendorMessage(int dst, int opCode, byte[] parameters, ApplicationKey appKey) {
        if (!this.bt.isConnected()) return false;

        try {

            // Splits the integer opcode into bytes; the first byte decides the opcode length.
            byte[] op = MeshParserUtils.getOpCode(opCode);
            int len = MeshParserUtils.getOpCodeLength(op[0] & 255);
            // Three-byte opcodes go in a VendorModelMessageAcked; one- and two-byte opcodes go in
            // a RawTimeGet that carries the app key.
            if (len == 3) {
                // op[1] is sign-extended before the shift, and the 0xFF00 mask drops the extra
                // bits; for bytes 0xC1 0x34 0x12 this gives 0x3412.
                int int16OpCode = (0xFF00 & op[1] << 8) | op[2] & 255;
                // op[0] & 63 keeps the low six bits of the first byte, so 0xC1 becomes 0x01; the
                // model identifier is passed as 0.
                VendorModelMessageAcked message = new VendorModelMessageAcked(appKey, 0, int16OpCode, op[0] & 63, parameters);
                this.meshManager.createMeshPdu(dst, message);
            } else {
                RawTimeGet message = new RawTimeGet(opCode, parameters, appKey);
                this.meshManager.createMeshPdu(dst, message);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Local broadcasts stay inside this process and reach only receivers registered through
     * registerReceiver.
     */
    private void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Each timeout unregisters the request's receiver before reporting failure, so a late reply
     * cannot call the callback a second time.
     */
    private void onIdentifyNodeTimeout(BroadcastReceiver receiver, Function<Boolean, Void> result) {
        unregisterReceiver(receiver);
        result.apply(Boolean.FALSE);
    }

    private void onBindAppKeyTimeout(BroadcastReceiver receiver, Function<Boolean, Void> result) {
        unregisterReceiver(receiver);
        result.apply(false);
    }

    private void onSecurityIdTimeout(BroadcastReceiver receiver, Function<String, Void> result) {
        unregisterReceiver(receiver);
        result.apply(null);
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bt.getBluetoothDevice();
    }

    /**
     * The connection's maximum packet size is reported to the mesh manager as the MTU.
     */
    @Override
    public int getMtu() {
        return this.bt.getMaxPacketSize();
    }

    @Override
    public void onProvisioningStateChanged(UnprovisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
        // Keeps the latest node so startProvisioning can read its capabilities after identifyNode.
        this.unprovisionedNode = meshNode;
        this.broadcastIntent(newProvisioningIntent(state.getState()));
    }

    public void setLoggingEnabled(boolean enabled) {
        this.loggingEnabled = enabled;
    }

    /**
     * Logging is off until setLoggingEnabled(true), since the boolean field starts as false.
     */
    public void log(int priority, String tag, String message) {
        if (this.loggingEnabled) {
            Log.println(priority, tag, message);
        }

    }

    @Override
    public void onProvisioningFailed(UnprovisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
        // Clearing the node makes a new identifyNode call necessary before the next provisioning
        // attempt.
        this.unprovisionedNode = null;
        broadcastIntent(newProvisioningIntent(state.getState()));
    }

    @Override
    public void onProvisioningCompleted(ProvisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
        this.unprovisionedNode = null;
        // Disconnect is queued before the completion broadcast; the node itself goes in the extra
        // that startProvisioning's receiver reads.
        this.bt.disconnect().enqueue();
        Intent intent = newProvisioningIntent(state.getState());
        intent.putExtra(ProvisionedMeshNode.class.getName(), meshNode);
        broadcastIntent(intent);
    }

    @Override
    public void onMeshPduCreated(byte[] pdu) {
        // Every PDU built by the manager, including those from createMeshPdu, goes out on the
        // current link here.
        this.bt.sendPdu(pdu);
    }

    @Override
    public void onMeshMessageReceived(int src, MeshMessage meshMessage) {
        // The message is stored before the broadcast so receivers find it by address when the
        // intent arrives.
        this.meshMessages.put(src, meshMessage);
        broadcastIntent(newMeshMessageIntent("MESH_MESSAGE_TYPE_RECEIVED", src));
    }

    @Override
    public void onMeshMessageProcessed(int dst, MeshMessage meshMessage) {

    }

    @Override
    public void onTransactionFailed(int dst, boolean hasIncompleteTimerExpired) {
        // Uses the same action as received messages but another type, which the request receivers
        // ignore.
        broadcastIntent(newMeshMessageIntent("MESH_MESSAGE_TYPE_TRANSACTION_FAILED", dst));
    }

    @Override
    public void onUnknownPduReceived(int src, byte[] accessPayload) {
        try {
            // Only three-byte opcodes are turned into messages; other unknown PDUs are dropped,
            // and an empty payload throws and is caught here.
            int opcodeLen = MeshParserUtils.getOpCodeLength(accessPayload[0] & 255);
            if (opcodeLen == 3) {
                AccessMessage message = new AccessMessage();
                message.setSrc(src);
                message.setAccessPdu(accessPayload);
                message.setDst(-1);
                message.setOpCode(MeshParserUtils.getOpCode(accessPayload, opcodeLen));
                // For a ten-byte payload with a three-byte opcode, seven parameter bytes are
                // copied, starting at index 3.
                byte[] parameters = new byte[accessPayload.length - opcodeLen];
                System.arraycopy(accessPayload, 3, parameters, 0, parameters.length);
                message.setParameters(parameters);
                // Wrapped as a vendor status so isSecurityIdResponse and isDeviceStateMessage can
                // check it like any other reply.
                VendorModelMessageStatus meshMsg = new VendorModelMessageStatus(message, 0);
                this.meshMessages.put(src, meshMsg);
                broadcastIntent(newMeshMessageIntent("MESH_MESSAGE_TYPE_RECEIVED", src));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Proxy返回事件
     *
     * @param device the Bluetooth device from which the value was read.
     * @param mtu    最大传输单元
     * @param value  the new value for the characteristic
     */
    @Override
    public void onNotificationReceived(BluetoothDevice device, int mtu, byte[] value) {
        // Incoming proxy data is handed back to the manager, which decodes it and then calls the
        // mesh callbacks in this class.
        this.meshManager.handleNotifications(mtu, value);
    }

    @Override
    public void onWriteCallbackReceived(BluetoothDevice device, int characteristicId, byte[] value) {
        this.meshManager.handleWriteCallbacks(characteristicId, value);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        this.broadcastIntent(this.newConnectionIntent("BLUETOOTH_TYPE_CONNECTING", device));
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        this.broadcastIntent(this.newConnectionIntent("BLUETOOTH_TYPE_CONNECTED", device));
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // A local disconnect and one started by the peer send the same type, so receivers cannot
        // tell them apart.
        this.broadcastIntent(this.newConnectionIntent("BLUETOOTH_TYPE_DISCONNECTED", device));
    }

    @Override
    public void onDeviceDisconnectedByPeer(BluetoothDevice device) {
        this.broadcastIntent(this.newConnectionIntent("BLUETOOTH_TYPE_DISCONNECTED", device));
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {

    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // DEVICE_READY is the event connectDevice waits for before reporting success.
        this.broadcastIntent(this.newConnectionIntent("BLUETOOTH_TYPE_DEVICE_READY", device));
    }

    @Override
    public void onDeviceBonding(BluetoothDevice device) {

    }

    @Override
    public void onDeviceBonded(BluetoothDevice device) {

    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {

    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {

    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {

    }

    @Override
    public void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu) {
        // Provisioning PDUs share the same link as mesh PDUs.
        this.bt.sendPdu(pdu);
    }

    @Override
    public void onMessageDecryptionFailed(String meshLayer, String errorMessage) {

    }

    @Override
    public void onBlockAcknowledgementReceived(int src, ControlMessage message) {

    }

    @Override
    public void onBlockAcknowledgementProcessed(int dst, ControlMessage message) {

    }

    @Override
    public void onNetworkLoaded(MeshNetwork meshNetwork) {

    }

    @Override
    public void onNetworkUpdated(MeshNetwork meshNetwork) {
        // Not handled by importNetwork's receiver, which waits only for the import result types.
        broadcastIntent(newNetworkIntent("NETWORK_TYPE_UPDATE"));
    }

    @Override
    public void onNetworkLoadFailed(String error) {

    }

    @Override
    public void onNetworkImported(MeshNetwork meshNetwork) {
        broadcastIntent(newNetworkIntent("NETWORK_TYPE_IMPORTED"));
    }

    @Override
    public void onNetworkImportFailed(String error) {
        // The library's error text goes in an "error" extra next to the type.
        Intent intent = newNetworkIntent("NETWORK_TYPE_IMPORT_FAILED");
        intent.putExtra("error", error);
        broadcastIntent(intent);
    }


    /**
     * Lets an arbitrary one- or two-byte opcode and raw parameters be sent with an application key
     * through the TimeGet message path.
     */
    private static class RawTimeGet extends TimeGet implements ParameterInjector {
        final int opCode;
        final byte[] parameters;

        public RawTimeGet(int opcode, byte[] parameters, ApplicationKey appKey) throws IllegalAccessException {
            super(appKey);
            this.opCode = opcode;
            this.parameters = parameters;
            // Called after super() so the reflected mParameters field is set on the fully built
            // base object.
            setMeshParameters(parameters);
        }

        /**
         * Returns the caller's opcode instead of the one the base class would give.
         */
        @Override
        public int getOpCode() {
            return opCode;
        }

    }

    /**
     * Lets an arbitrary opcode and raw parameters be sent without an application key through the
     * ConfigBeaconGet message path.
     */
    private static class RawConfigBeaconGet extends ConfigBeaconGet implements ParameterInjector {
        final int opCode;
        final byte[] parameters;

        RawConfigBeaconGet(int opcode, byte[] parameters) throws IllegalAccessException {
            super();
            this.opCode = opcode;
            this.parameters = parameters;
            setMeshParameters(parameters);
        }

        @Override
        public int getOpCode() {
            return opCode;
        }
    }

    /**
     * Writes raw parameters into the first superclass field named mParameters, walking up from the
     * direct superclass of the runtime class.
     */
    interface ParameterInjector {
        default void setMeshParameters(byte[] parameters) throws IllegalAccessException {
            Class clazz = this.getClass();

            clazz:
            while (true) {
                // The search starts above the runtime class, so a field named mParameters declared
                // in the implementing class itself is never used.
                clazz = clazz.getSuperclass();
                // Reaching the top of the hierarchy without the field throws, and the send methods
                // turn that into a false result.
                if (clazz == null) {
                    throw new RuntimeException("Set configMessage parameters failed!");
                }

                Field[] fields = clazz.getDeclaredFields();

                for (Field field : fields) {
                    if (field.getName().equals("mParameters")) {
                        field.setAccessible(true);
                        field.set(this, parameters);
                        // The labelled break leaves both loops as soon as the first matching field
                        // has been set.
                        break clazz;
                    }
                }
            }

        }
    }

    /**
     * Holds a scanned device together with its scan result and any mesh beacon, and can be passed
     * in Parcels.
     */
    public static class ExtendedBluetoothDevice implements Parcelable {
        public static final Creator<ExtendedBluetoothDevice> CREATOR = new Creator<ExtendedBluetoothDevice>() {
            public ExtendedBluetoothDevice createFromParcel(Parcel in) {
                return new ExtendedBluetoothDevice(in);
            }

            public ExtendedBluetoothDevice[] newArray(int size) {
                return new ExtendedBluetoothDevice[size];
            }
        };
        private MeshBeacon beacon;
        private final BluetoothDevice device;
        /**
         * "Unknown" is kept only when the scan record is null; a record without a name sets this
         * to null.
         */
        private String deviceName = "Unknown";
        private int rssi;
        private final ScanResult scanResult;

        public ExtendedBluetoothDevice(ScanResult scanResult) {
            this.scanResult = scanResult;
            this.device = scanResult.getDevice();
            ScanRecord record = scanResult.getScanRecord();
            if (record != null) {
                this.deviceName = record.getDeviceName();
            }

            // The RSSI is taken once at scan time and is not updated.
            this.rssi = scanResult.getRssi();
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: device, scan result, name,
         * RSSI, beacon.
         */
        protected ExtendedBluetoothDevice(Parcel in) {
            this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
            this.scanResult = in.readParcelable(ScanResult.class.getClassLoader());
            this.deviceName = in.readString();
            this.rssi = in.readInt();
            this.beacon = in.readParcelable(MeshBeacon.class.getClassLoader());
        }

        public ExtendedBluetoothDevice(ScanResult scanResult, MeshBeacon beacon) {
            this.scanResult = scanResult;
            this.device = scanResult.getDevice();
            ScanRecord record = scanResult.getScanRecord();
            if (record != null) {
                this.deviceName = record.getDeviceName();
            }

            this.rssi = scanResult.getRssi();
            this.beacon = beacon;
        }

        public String getDeviceAddress() {
            return this.device.getAddress();
        }

        public MeshBeacon getBeacon() {
            return this.beacon;
        }

        public BluetoothDevice getDevice() {
            return this.device;
        }

        public int describeContents() {
            return 0;
        }

        public ScanResult getScanResult() {
            return this.scanResult;
        }

        /**
         * Two wrappers are equal when their devices have the same Bluetooth address, whatever
         * their scan data or beacon.
         */
        public boolean equals(Object another) {
            if (another instanceof ExtendedBluetoothDevice) {
                ExtendedBluetoothDevice anotherExtendedDevice = (ExtendedBluetoothDevice) another;
                return this.getDevice().getAddress().equals(anotherExtendedDevice.getDevice().getAddress());
            } else {
                return super.equals(another);
            }
        }

        /**
         * The write order here must match the Parcel constructor, or fields would be read into the
         * wrong slots.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.device, flags);
            dest.writeParcelable(this.scanResult, flags);
            dest.writeString(this.deviceName);
            dest.writeInt(this.rssi);
            dest.writeParcelable(this.beacon, flags);
        }
    }

}

/*
 * Bridges the device list that Flutter pushes to local TCP connections with LED modules on the
 * phone's Wi-Fi network. Flutter supplies cloud entries through updateDevices and triggers
 * refreshConnect, which connects modules by their cloud-reported IP and starts a LAN scan; each
 * newly found module is connected too. One LedDeviceConnection per module id lives in
 * moduleTCPClients and is shared by every cloud entry that findEnableConnectDevices accepts for
 * that id. Connection callbacks update each entry's local status, push state and raw responses to
 * Flutter, and drive a retry schedule on reconnectHandler, while commands from
 * MagicHome2SendCommand go to the matching module's connection.
 */
package com.welrerio.magichome2.server.devicemanager.wifi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;

import bytes.HexUtil;

import com.welrerio.magichome2.server.devicemanager.CommandResults;
import com.welrerio.magichome2.server.devicemanager.DeviceManagerServer;
import com.welrerio.magichome2.server.devicemanager.wifi.WifiDevicesManagerPigeon.UpdateDevicesArgs;
import com.welrerio.magichome2.server.devicemanager.wifi.WifiDevicesManagerPigeon.WifiDevicesManagerApi;
import com.welrerio.magichome2.server.devicemanager.wifi.bean.WifiDeviceBean;
import com.welrerio.wifi.COMM.DeviceDiscover;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.MagicHome2SendCommand;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import app.wifi.WifiHelper;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import app.network.JsonHelper;

import service.CommandHandler;

import io.reactivex.Observable;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import welrerio.device.LedDeviceConnection;
import welrerio.device.LedProtocolDevice;
import connectionfactory.ConnectionFactory;
import response.DeviceResponseDispatcher;

@Keep
public class WifiDeviceManagerServer
        implements WifiDevicesManagerApi, CommandHandler, DeviceManagerServer,
        FlutterPlugin, DeviceDiscover.DiscoverListener, LedDeviceConnection.ConnectionListener {

    private static final String TAG = "WifiDeviceManagerServer";

    /**
     * Modules found by the LAN scan, keyed by MAC address, so lookups by getDeviceId() treat that
     * id as the module MAC. Cleared before each deep scan and replaced by the full result in
     * onScanFinished.
     */
    private final Map<String, welrerio.wifi.library.model.Module> deviceModules = new ConcurrentHashMap<>();

    /**
     * Keyed by getCloudDeviceId(). Several entries may share one getDeviceId(), and so one module
     * connection.
     */
    private final HashMap<String, WifiDeviceBean> deviceInfoList = new HashMap<>();
    private DeviceDiscover deviceDiscover;


    /**
     * One connection per module id, shared by all deviceInfoList entries with that id. A put
     * replaces an existing entry without closing it, so callers disconnect first.
     */
    private final Map<String, LedDeviceConnection> moduleTCPClients = new ConcurrentHashMap<>();


    /**
     * 重连的主控
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == RESUME_KEEPLIVE) {
            String mac = (String) msg.obj;
            LedDeviceConnection connection = moduleTCPClients.get(mac);
            if (connection != null) {
                connection.suppressLostNotify = false;
            }
        }
        return false;
    });

    // 距上次命令超过200ms时置位 suppressLostNotify，2秒后由 reconnectHandler 复位
    private void checkNeedStopKeepLive(String moduleMac) {
        // A module with no recorded command counts as last commanded at time 0, so its first
        // command always starts a quiet window. Example: commands at 0, 150 and 500 ms after a
        // long pause; the ones at 0 and 500 start or restart the window, the one at 150 ms does
        // not.
        Long lastCommandTime = commandFrequentlyRecord.get(moduleMac);
        if (lastCommandTime == null) {
            lastCommandTime = 0L;
        }
        long current = System.currentTimeMillis();
        if (current - lastCommandTime > 200) {
            LedDeviceConnection connection = moduleTCPClients.get(moduleMac);
            if (connection != null) {
                connection.suppressLostNotify = true;
                // removeMessages matches the what code and the obj reference; a new resume is then
                // queued 2000 ms out.
                reconnectHandler.removeMessages(RESUME_KEEPLIVE, moduleMac);
                reconnectHandler.sendMessageDelayed(Message.obtain(reconnectHandler, RESUME_KEEPLIVE, moduleMac), 2000);
            }
        }
        // Stored on every call, so the 200 ms gap is measured between consecutive commands.
        commandFrequentlyRecord.put(moduleMac, current);
    }
    /**
     * At most one task per module id; it keeps retryCount across attempts and is removed only by
     * disconnectDevice with forceClearTask.
     */
    private final HashMap<String, ReconnectTask> reconnectTasks = new HashMap<>();

    private final HashMap<String, Long> commandFrequentlyRecord = new HashMap<>();

    /**
     * 主控重试
     */
    class ReconnectTask implements Runnable {

        String mac;
        /**
         * Attempts so far: run adds one, onConnected sets it to 0, and onConnecteFailed chooses
         * the delay from it.
         */
        int retryCount;

        public ReconnectTask(String mac, int retryCount) {
            this.mac = mac;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            this.retryCount++;
            Log.i(TAG, "设备" + mac + "重连" + retryCount);
            // Without forceClearTask this task stays registered, so retryCount carries into the
            // next onConnecteFailed.
            disconnectDevice(mac);
            // If no IP can be found for the module, nothing connects and no callback schedules
            // another retry.
            connectDevice(mac);
        }
    }

    /**
     * Picks the module's IP: the name of the first eligible entry whose name is non-empty
     * (updateDevices sets it to localIP), else the IP of the scanned module. With neither, it only
     * logs.
     */
    private void connectDevice(String deviceId) {
        List<WifiDeviceBean> connectItems = findEnableConnectDevices(deviceId);
        if (!connectItems.isEmpty()) {
            for (int i = 0; i < connectItems.size(); i++) {
                WifiDeviceBean one = connectItems.get(i);
                String ip = one.getName();
                if (ip != null && !ip.isEmpty()) {
                    connectDevice(deviceId, ip);
                    return;
                }
            }
        }
        welrerio.wifi.library.model.Module moduleInfo = deviceModules.get(deviceId);
        if (moduleInfo == null) {
            Log.i(TAG, "connectDevice return: not find " + deviceId);
            return;
        }
        connectDevice(deviceId, moduleInfo.getIpAddress());
    }

    /**
     * Builds one connection from the first eligible entry and marks every eligible entry
     * LocalConnecting before connect(); results arrive through the listener callbacks. An
     * exception is logged and nothing is stored.
     */
    private void connectDevice(String id, String ip) {
        synchronized (id) {
            try {
                List<WifiDeviceBean> connectItems = findEnableConnectDevices(id);
                if (!connectItems.isEmpty()) {
                    Log.i(TAG, "start connectDevice ==== mac: " + id + "  ip: " + ip + " ====");
                    LedDeviceConnection ledDeviceConnection = ConnectionFactory.createConnection(ip, connectItems.get(0));
                    ledDeviceConnection.setListener(this);
                    for (WifiDeviceBean connectItem : connectItems) {
                        connectItem.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnecting);
                    }
                    ledDeviceConnection.connect();
                    moduleTCPClients.put(id, ledDeviceConnection);
                } else {
                    Log.i(TAG, "connectDevice reject " + id + ", no connectable device found");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "connectDevice error: " + e);
            }
        }
    }

    /**
     * Only entries with a non-null name seed the grouping, so modules lacking a cloud IP are left
     * to the scan. A module that already has a connected client is skipped, and the rest are
     * force-disconnected, which drops their pending retries, then reconnected to the first
     * eligible entry's name.
     */
    private void connectDeviceByCloudInfo() {
        Map<String, List<WifiDeviceBean>> allConnectItems = new HashMap<>();
        for (WifiDeviceBean deviceInfo : deviceInfoList.values()) {
            if (deviceInfo.getName() != null) {
                allConnectItems.put(deviceInfo.getDeviceId(), findEnableConnectDevices(deviceInfo.getDeviceId()));
            }
        }
        for (String deviceId : allConnectItems.keySet()) {
            List<WifiDeviceBean> connectItems = allConnectItems.get(deviceId);
            LedDeviceConnection clientExist = moduleTCPClients.get(deviceId);
            if (!connectItems.isEmpty() && (clientExist == null || !clientExist.isConnected())) {
                String ip = connectItems.get(0).getName();
                disconnectDevice(deviceId, true);
                connectDevice(deviceId, ip);
            }
        }
    }

    /**
     * Stops discovery with its listener detached, then closes connections and drops retry tasks
     * for every listed module before emptying the list.
     */
    private void destroy() {
        if (deviceDiscover != null) {
            deviceDiscover.setListener(null);
            deviceDiscover.abort();
            deviceDiscover = null;
        }
        for (BaseDeviceInfo deviceInfo : deviceInfoList.values()) {
            disconnectDevice(deviceInfo.getDeviceId(), true);
        }
        deviceInfoList.clear();
    }

    private void disconnectDevice(String id) {
        disconnectDevice(id, false);
    }

    /**
     * The map entry is removed even if no client existed. forceClearTask also drops the module's
     * ReconnectTask and its queued run; without it, the task and its retryCount survive, as
     * ReconnectTask.run needs.
     */
    private void disconnectDevice(String id, boolean forceClearTask) {
        synchronized (id) {
            LedDeviceConnection ledDeviceConnection = moduleTCPClients.get(id);
            if (ledDeviceConnection != null) {
                ledDeviceConnection.setListener(null);
                ledDeviceConnection.disconnectClient();
            }
            moduleTCPClients.remove(id);

            if (forceClearTask) {
                // 停止重连任务
                ReconnectTask task = reconnectTasks.remove(id);
                if (task != null) {
                    reconnectHandler.removeCallbacks(task);
                }
            }
        }
    }

    /**
     * Returns listed entries with the module id that may share its connection, or an empty list.
     * An entry passes if it has a customUuid and a non-empty name; otherwise, if it has a
     * customUuid and the module is unknown or has one, the uuids must match; anything else passes.
     * Example: uuid A with no name is rejected until a module with uuid A or with no uuid is
     * scanned.
     */
    private List<WifiDeviceBean> findEnableConnectDevices(String moduleId) {
        return Observable.fromIterable(deviceInfoList.values())
                .filter(dev -> {
                    if (!Objects.equals(moduleId, dev.getDeviceId())) return false;
                    boolean nameFound = dev.getCustomUuid() != null && dev.getName() != null && !dev.getName().isEmpty();
                    if (nameFound) return true;
                    welrerio.wifi.library.model.Module module = deviceModules.get(moduleId);
                    if (dev.getCustomUuid() != null && (module == null || module.getCustomUuid() != null)) {
                        return Objects.equals(module == null ? null : module.getCustomUuid(), dev.getCustomUuid());
                    }
                    return true;
                })
                .toList()
                .blockingGet();
    }

    @Override
    public void updateDevices(UpdateDevicesArgs arg) {
        String json = arg.getJson();
        Log.i(TAG, "updateDevices json: " + json);
        List<WifiDeviceInfo> deviceInfos = JsonHelper.getInstance().parseList(json, WifiDeviceInfo.class);
        // Emptied after parsing, so each update replaces the whole list and entries left out are
        // dropped.
        deviceInfoList.clear();
        String connectedWifiSSID = new WifiHelper(App.getInstance()).getSsid();
        for (WifiDeviceInfo snInfo : deviceInfos) {
            WifiDeviceBean deviceInfo = snInfo.toDeviceInfo();

            welrerio.wifi.library.model.Module module = deviceModules.get(deviceInfo.getDeviceId());

            // 合并本地的状态到设备列表
            LedDeviceConnection client = moduleTCPClients.get(snInfo.mac);
            // A client found by the JSON mac sets LocalConnected or LocalFailed; without one, the
            // bean keeps its initial status.
            if (client != null) {
                deviceInfo.setLocalStatus(client.isConnected() ? BaseDeviceInfo.ConnectionStatusLocal.LocalConnected : BaseDeviceInfo.ConnectionStatusLocal.LocalFailed);
            }
            if (module != null) {
                deviceInfo.setModuleType(module.getModuleId());
            }

            Object routerSSID = snInfo.property.get("routerSSID");
            Object localIp = snInfo.property.get("localIP");
            // Only when the phone's SSID equals the device's routerSSID does its localIP become
            // the name. connectDevice and connectDeviceByCloudInfo use that name as the IP.
            if (Objects.equals(connectedWifiSSID, routerSSID) && localIp != null) {
                deviceInfo.setName(localIp.toString());
            }

            deviceInfoList.put(deviceInfo.getCloudDeviceId(), deviceInfo);
        }

        // 已连接的而不在设备列表中的设备
        for (String deviceId : moduleTCPClients.keySet()) {
            // Removing keys during this loop is allowed because ConcurrentHashMap iterators are
            // weakly consistent. Each remaining entry with the module id, compared ignoring case,
            // gets an update with no channels.
            List<WifiDeviceBean> connectItems = findEnableConnectDevices(deviceId);
            if (connectItems.isEmpty()) {
                disconnectDevice(deviceId, true);
                for (String key : deviceInfoList.keySet()) {
                    WifiDeviceBean deviceInfo = deviceInfoList.get(key);
                    if (deviceInfo != null && deviceInfo.getDeviceId().equalsIgnoreCase(deviceId)) {
                        notifyFlutterDeviceUpdate(deviceInfo.getCloudDeviceId(), null);
                    }
                }
            }
        }
    }

    @Keep
    class WifiDeviceInfo {

        long id;
        String firmwareVer;
        int productId;
        int version;
        String mac;

        /**
         * Read by updateDevices for "routerSSID" and "localIP" without a null check, so it must be
         * present.
         */
        Map<String, Object> property;

        /**
         * The DeviceInfo mac is set to the decimal text of id (42 gives "42"), and commands are
         * matched on that value, while the JSON mac goes to the bean separately.
         */
        WifiDeviceBean toDeviceInfo() {
            DeviceInfo info = new DeviceInfo();
            info.setMac(String.valueOf(this.id));
            info.setName(this.firmwareVer);
            info.setProductType(productId);
            info.setFlags(version);
            return new WifiDeviceBean(productId, info, mac, property);
        }
    }

    /**
     * Sends one raw response to Flutter once per eligible entry of the responding module, each
     * carrying that entry's cloud id, the TCP channel and the bytes as hex. It is registered only
     * while the plugin is attached.
     */
    private DeviceResponseDispatcher.ResponseListener responseListener = new DeviceResponseDispatcher.ResponseListener() {

        @Override
        public boolean onResponse(BaseDeviceInfo device, byte[] data, int port) {
            List<WifiDeviceBean> deviceList = findEnableConnectDevices(device.getDeviceId());
            for (WifiDeviceBean deviceInfo : deviceList) {
                ControlMessages.DeviceResponseAgreementBean response = new ControlMessages.DeviceResponseAgreementBean();

                HashMap<String, Object> map = new HashMap<>();
                map.put("hex", HexUtil.bytesToHex(data));
                response.setResponseData(map);
                response.setCommunicationChannel(CommunicationChannels.TCP.name());
                response.setDevId(deviceInfo.getCloudDeviceId());
                MagicHome2SendCommand.getInstance().getNotifyApi().onReceiveDeviceResponse(response, (status) -> {
                });
            }
            return false;
        }
    };

    @Override
    public void onReceiveDeviceResponse(LedDeviceConnection connection, byte[] data, int port) {
        DeviceResponseDispatcher.getInstance().dispatch(connection, data, port);
    }

    private static final int RESUME_KEEPLIVE = 10;

    @Override
    public void onReceiveDeviceState(LedDeviceConnection connection, DeviceState deviceState) {
        List<WifiDeviceBean> deviceList = findEnableConnectDevices(connection.getDeviceInfo().getDeviceId());
        for (WifiDeviceBean deviceInfo : deviceList) {
            notifyFlutterDeviceUpdate(deviceInfo.getCloudDeviceId(), deviceState);
        }
    }

    /**
     * deviceId is the getCloudDeviceId() key; unknown keys are ignored. A null deviceState sends an
     * empty channel list and no state data. "ip" is added only while a client exists for the
     * module.
     */
    private void notifyFlutterDeviceUpdate(String deviceId, DeviceState deviceState) {
        WifiDeviceBean deviceInfo = deviceInfoList.get(deviceId);
        if (deviceInfo != null) {
            ControlMessages.DeviceStateUpdateAgreementBean agreement = new ControlMessages.DeviceStateUpdateAgreementBean();

            ControlMessages.DeviceAgreementBean device = new ControlMessages.DeviceAgreementBean();
            device.setId(deviceInfo.getCloudDeviceId());
            List<String> communicationChannels;
            // A state marks TCP as the entry's only local channel; without one, the empty list
            // reports no local channel.
            if (deviceState != null) {
                device.setStateData(deviceState.getStateData());
                communicationChannels = new ArrayList<>();
                communicationChannels.add(CommunicationChannels.TCP.name());
            } else {
                communicationChannels = new ArrayList<>(0);
            }
            device.setLocalCommunicationChannels(communicationChannels);
            HashMap<String, Object> hash = new HashMap<>();

            LedDeviceConnection deviceConnection = moduleTCPClients.get(deviceInfo.getDeviceId());
            if (deviceConnection != null) {
                hash.put("ip", deviceConnection.getAddress());
            }

            device.setProperty(hash);
            List<String> data = new ArrayList<>();
            // The bean is sent as a one-element list of JSON strings, and the reply is ignored.
            data.add(JsonHelper.getInstance().toJson(device));
            agreement.setDevices(data);
            MagicHome2SendCommand.getInstance().getNotifyApi()
                    .onDeviceUpdate(agreement, result -> {
                    });
        }
    }

    /**
     * Acts once per module per scan, since deviceModules is cleared before scanning. A module not
     * connected at its scanned IP is force-disconnected and reconnected through
     * connectDevice(mac), which may still prefer a cloud IP; one already connected there only gets
     * a status request.
     */
    @Override
    public void onFoundModule(DeviceDiscover discover, welrerio.wifi.library.model.Module module) {
        Log.i(TAG, "onFoundModule: " + module.getMacAddress());
        if (deviceModules.containsKey(module.getMacAddress())) {
            return;
        }
        deviceModules.put(module.getMacAddress(), module);
        if (!isAlreadyConnectModule(module)) {
            disconnectDevice(module.getMacAddress(), true);
            connectDevice(module.getMacAddress());
        } else {
            LedDeviceConnection ledDeviceConnection = moduleTCPClients.get(module.getMacAddress());
            ledDeviceConnection.sendStatusRequest();
        }
    }

    /**
     * True only for an existing, connected client whose address equals the scanned IP.
     */
    private boolean isAlreadyConnectModule(welrerio.wifi.library.model.Module module) {
        LedDeviceConnection ledDeviceConnection = moduleTCPClients.get(module.getMacAddress());
        return ledDeviceConnection != null && ledDeviceConnection.isConnected() && Objects.equals(ledDeviceConnection.getAddress(), module.getIpAddress());
    }


    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(this);

    }

    @Override
    public void onProgressChanged(DeviceDiscover discover, int progress) {

    }

    /**
     * Connections start per module in onFoundModule, not here.
     */
    @Override
    public void onScanFinished(DeviceDiscover discover, HashMap<String, welrerio.wifi.library.model.Module> modules) {
        deviceModules.clear();
        deviceModules.putAll(modules);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        WifiDevicesManagerApi.setUp(binding.getBinaryMessenger(), this);
        MagicHome2SendCommand.getInstance().addCommandHandler(this);
        registerService(WifiDeviceManagerServer.class, this);
        DeviceResponseDispatcher.getInstance().addListener(responseListener);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        DeviceResponseDispatcher.getInstance().removeListener(responseListener);
        MagicHome2SendCommand.getInstance().removeCommandHandler(this);
        unRegisterService(WifiDeviceManagerServer.class);
        destroy();
    }

    /**
     * Reconnects modules by cloud IP first. Only on Wi-Fi does it replace the scanner with one
     * bound to the phone's IP, empty deviceModules and start a deep scan; a SocketException from
     * starting the scan is logged and leaves the module map empty.
     */
    @Override
    public void refreshConnect() {
        connectDeviceByCloudInfo();
        WifiHelper wifiHelper = new WifiHelper(App.getInstance());
        if (wifiHelper.isWifiConnected()) {
            if (deviceDiscover != null) {
                deviceDiscover.abort();
                deviceDiscover.setListener(null);
            }
            deviceDiscover = new DeviceDiscover(wifiHelper.getIpAddress());
            deviceDiscover.setListener(this);

            try {
                deviceModules.clear();
                deviceDiscover.startDeepScan();
            } catch (SocketException e) {
                Log.i(TAG, "refreshConnect: 开启扫描失败");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean enableHandleCommand(ControlMessages.CommInfo commInfo) {
        for (BaseDeviceInfo device : deviceInfoList.values()) {
            if (device.getDeviceInfo().getMac().equals(commInfo.getControlId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the "hex" bytes over the first matching entry's module connection and reports success,
     * -1 when that module has no client, or -101 when no entry matches; a null result gets no
     * report. An exception on a matching entry is printed and the search goes on, so it can end in
     * -101.
     */
    @Override
    public void handleCommand(ControlMessages.CommInfo commInfo, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        for (BaseDeviceInfo device : deviceInfoList.values()) {
            try {
                if (device.getDeviceInfo().getMac().equals(commInfo.getControlId())) {
                    byte[] data = HexUtil.hexToBytes(commInfo.getCmd().get("hex").toString());
                    LedDeviceConnection connection = moduleTCPClients.get(device.getDeviceId());
                    // A null connection also fails instanceof, so the quiet window is armed for
                    // every module except those with a LedProtocolDevice connection.
                    if (!(connection instanceof LedProtocolDevice)) {
                        checkNeedStopKeepLive(device.getDeviceId());
                    }
                    if (connection != null) {
                        connection.sendPacket(data);
                        if (result != null) {
                            result.success(CommandResults.successResult());
                        }
                    } else if (result != null) {
                        result.success(CommandResults.makeResult(-1, "device not client!"));
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result != null) {
            result.success(CommandResults.makeResult(-101, "Not found device: " + commInfo.getControlId()));
        }
    }

    /**
     * Closes a connection whose module has no eligible entry left. Otherwise the queued retry is
     * cancelled and retryCount reset to 0, but the task stays registered, so a later failure
     * starts again with immediate retries.
     */
    @Override
    public void onConnected(LedDeviceConnection client, DeviceState deviceState) {
        List<WifiDeviceBean> deviceList = findEnableConnectDevices(client.getDeviceInfo().getDeviceId());
        if (deviceList.isEmpty()) {
            client.disconnectClient();
            return;
        }
        for (WifiDeviceBean deviceInfo : deviceList) {
            deviceInfo.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
            notifyFlutterDeviceUpdate(deviceInfo.getCloudDeviceId(), deviceState);
        }
        Log.i(TAG, client.getDeviceInfo().getDeviceId() + " connected success");
        ReconnectTask task = reconnectTasks.get(client.getDeviceInfo().getDeviceId());
        if (task != null) {
            reconnectHandler.removeCallbacks(task);
            task.retryCount = 0;
        }
    }

    /**
     * Entries that were LocalConnected get a channel-less update before all become LocalFailed.
     * Trace for one task: the first failure creates and posts it at once (run 1); failures at
     * retryCount 1 to 3 repost at once (runs 2 to 4); at 4 to 19 they repost after 10 s (runs 5 to
     * 20); the failure at 20 force-disconnects and drops the task, so a later failure starts over.
     */
    @Override
    public void onConnecteFailed(LedDeviceConnection client) {
        String deviceId = client.getDeviceInfo().getDeviceId();
        Log.i(TAG, "onConnecteFailed: " + deviceId);
        List<WifiDeviceBean> deviceList = findEnableConnectDevices(deviceId);
        if (deviceList.isEmpty()) {
            return;
        }
        for (WifiDeviceBean deviceInfo : deviceList) {
            if (deviceInfo.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
                notifyFlutterDeviceUpdate(deviceInfo.getCloudDeviceId(), null);
            }
            deviceInfo.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalFailed);
        }
        Log.i(TAG, "onConnecteFailed ReConnectTask: " + deviceId);
        synchronized (deviceId) {
            ReconnectTask task = reconnectTasks.get(deviceId);
            if (task != null) {
                reconnectHandler.removeCallbacks(task);
            }
            if (task == null) {
                task = new ReconnectTask(deviceId, 0);
                reconnectTasks.put(deviceId, task);
                reconnectHandler.post(task);
            } else if (task.retryCount < 4) {
                reconnectHandler.post(task);
            } else if (task.retryCount < 20) {
                reconnectHandler.postDelayed(task, 10000);
            } else {
                disconnectDevice(deviceId, true);
            }
        }
    }

    /**
     * Marks entries just as onConnecteFailed does, then queues the module's task 2 s out,
     * replacing any queued run, without resetting retryCount.
     */
    @Override
    public void onLostConnect(LedDeviceConnection client) {
        Log.i(TAG, "onLostConnect: " + client.getDeviceInfo().getDeviceId());

        List<WifiDeviceBean> deviceList = findEnableConnectDevices(client.getDeviceInfo().getDeviceId());
        if (deviceList.isEmpty()) {
            return;
        }
        for (WifiDeviceBean deviceInfo : deviceList) {
            if (deviceInfo.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
                notifyFlutterDeviceUpdate(deviceInfo.getCloudDeviceId(), null);
            }
            deviceInfo.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalFailed);
        }

        Log.i(TAG, "onLostConnect ReConnectTask: " + client.getDeviceInfo().getDeviceId());
        synchronized (client.getDeviceInfo().getDeviceId()) {
            ReconnectTask task = reconnectTasks.get(client.getDeviceInfo().getDeviceId());
            if (task == null) {
                task = new ReconnectTask(client.getDeviceInfo().getDeviceId(), 0);
                reconnectTasks.put(client.getDeviceInfo().getDeviceId(), task);
            }
            reconnectHandler.removeCallbacks(task);
            reconnectHandler.postDelayed(task, 2000);
        }
    }
}

/*
 * Lets the user pick the home router that a device should join while the phone is connected to
 * that device's own access point, then pushes the setup to the device. onCreate reads the device
 * and binding details from the intent, builds a two-group network list and scans once location
 * permission and location services allow it. A tap on a network passes through security checks and
 * an optional password dialog to bindRouter. bindRouter fetches bind data from CloudBindService,
 * sends its commands to the device over UDP and then sends the router settings. On success the
 * choice is saved and ApSettingAccessActivity takes over with the same extras.
 */
package com.welrerio.wifi.apAddDevice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bind.CloudBindService;
import common.Result;
import filter.WifiFilter;
import service.RequestCallback;
import service.ServiceLocator;
import app.network.RxSchedulers;
import app.util.SettingsStore;
import udp.RouterConfigBuilder;
import udp.UdpClient;
import app.wifi.WifiHelper;

import com.briturn.light.R;
import com.welrerio.magichome2.server.ap_bind.bean.BindData;
import com.welrerio.magichome2.server.ap_bind.bean.BindModel;
import com.welrerio.magichome2.server.ap_bind.bean.ConfigCommand;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.ArrayList;
import java.util.List;

public class ApSettingRouterActivity extends ActivityBase {

    private String macId;
    private BindModel bindModel;
    private String deviceTypeData;
    private String server;
    private String serverOld;
    private String uuid;
    private String serverAddress = "";
    /**
     * Filled from the cloud response in bindRouter and forwarded to the next activity; it stays
     * null until that request succeeds.
     */
    private BindData bindData;

    private BaseDeviceInfo deviceInfo;
    private String fromSsid;
    private String firmwareVer;

    private ExpandableListView expandableListView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Both lists are handed by reference to WifiListAdapter in initViews, so they must be refilled
     * in place; assigning new lists would leave the adapter showing the old ones.
     */
    private ArrayList<WifiInfo> recommendedWifis = new ArrayList<>();
    private ArrayList<WifiInfo> otherWifis = new ArrayList<>();
    private WifiListAdapter adapter;

    /**
     * Sends each command in order over one UdpClient and stops at the first command whose reply
     * never matches. It returns code 0 when all commands pass, and -99 when the socket cannot be
     * opened, a command fails three times, or anything throws; an exception's message is kept as
     * the error message. The finally block closes the client on every path.
     */
    private Result<Integer> sendConfigCommands(String deviceIp, List<ConfigCommand> commands) {
        UdpClient udpClient = new UdpClient(deviceIp);

        Result<Integer> result = new Result<>();
        try {
            if (!udpClient.open()) {
                result.setResult(-99, "open udp error!");
                return result;
            }

            //发送数据，并验证是否发送成功
            for (ConfigCommand row : commands) {

                // each command is tried up to three times
                int retryCount = 0;
                while (true) {
                    // A blocking send-and-wait, with 5000 handed to sendAndReceive; it is reached
                    // only from the Observable built in bindRouter.
                    String response = udpClient.sendAndReceive(row.getCmd(), 5000);
                    boolean sendSuccess = true;
                    // A null expected value accepts any reply. The value "any" also accepts any
                    // reply, and the command then keeps that reply as its result data.
                    if (row.getResultData() != null) {
                        if (row.getResultData().equals("any")) {
                            row.setResultData(response);
                        } else {
                            // Carriage returns are dropped on both sides before comparing, so an
                            // expected "ok\r\n" matches a reply of "ok\n".
                            sendSuccess = response.replace("\r", "").equals(row.getResultData().replace("\r", ""));
                        }
                    }

                    if (sendSuccess) {
                        // Waits 100 ms after each accepted command before sending the next; a
                        // failed attempt waits 80 ms before it is retried.
                        Thread.sleep(100);
                        break;
                    }

                    if (retryCount == 2) {
                        result.setResult(-99, "");
                        return result;
                    }
                    Thread.sleep(80);
                    retryCount++;
                }
            }
            result.setResult(0, "");
            return result;
        } catch (Exception ex) {
            result.setErrorMessage(ex.getMessage());
            result.setResult(-99, "");
            return result;
        } finally {
            try {
                udpClient.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * True only when the current SSID starts with one of the three device prefixes, meaning the
     * phone is still joined to a device access point. It is checked on each list tap and again at
     * the start of bindRouter.
     */
    private boolean isSupportedDevice() {
        WifiHelper wifi = new WifiHelper(this);
        String ssid = wifi.getSsid();
        return ssid.startsWith("LEDnet") || ssid.startsWith("Armacost") || ssid.startsWith("FluxNet");
    }

    /**
     * A network counts as recommended when it is the recent SSID from SettingsStore, or when a
     * non-empty value is stored under its SSID, which bindRouter writes as the password after a
     * successful bind. Example: after "Home" was bound, "Home" maps to its password, so "Home"
     * goes into the recommended list.
     */
    private void updateWifiGroups(ArrayList<WifiInfo> data) {
        this.recommendedWifis.clear();
        this.otherWifis.clear();

        ArrayList<WifiInfo> recommended = new ArrayList<>();
        ArrayList<WifiInfo> others = new ArrayList<>();

        String recentSsid = SettingsStore.getInstance().getRecentSsid();
        for (WifiInfo item : data) {
            if (item.getSsid().equals(recentSsid) || !SettingsStore.getInstance().getString(item.getSsid(), "").equals("")) {
                recommended.add(item);
            } else {
                others.add(item);
            }
        }

        if (recommended.size() != 0) {
            this.recommendedWifis.addAll(recommended);
        }
        this.otherWifis.addAll(others);
    }

    /**
     * Device access points, matched by the same three prefixes as isSupportedDevice, are left out.
     * Every other row goes to WifiFilter.add with data as the target, and the adapter is told to
     * redraw because its backing lists were changed in place.
     */
    private void scanWifiList() {
        //扫描Wifi列表
        WifiHelper wifiHelper = new WifiHelper(context);
        wifiHelper.openWifi();
        wifiHelper.startScan();
        WifiFilter wifiFilter = new WifiFilter();

        List<ScanResult> wifiScanResults = wifiHelper.getScanResults();
        List<WifiInfo> rows = WifiInfo.fromScanResults(wifiScanResults);

        ArrayList<WifiInfo> data = new ArrayList<>(rows.size());

        for (WifiInfo wifiInfo : rows) {
            if (wifiInfo.getSsid().startsWith("LEDnet")
                    || wifiInfo.getSsid().startsWith("FluxNet")
                    || wifiInfo.getSsid().startsWith("Armacost")) {
                //过滤设备
            } else {
                wifiFilter.add(wifiInfo, data);
            }
        }

        updateWifiGroups(data);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Must run before any scan, because scanWifiList calls notifyDataSetChanged on the adapter
     * created here.
     */
    private void initViews() {
        ImageButton btnClose = findViewById(R.id.img_btn_close);
        btnClose.setOnClickListener((view) -> this.onCloseClicked(view));

        expandableListView = findViewById(R.id.expandable_listView);
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        adapter = new WifiListAdapter(this, recommendedWifis, otherWifis);
        expandableListView.setAdapter(adapter);

        // Expands groups 0 and 1 up front; onGroupClick consumes group taps, so they stay
        // expanded.
        for (int i = 0; i < 2; i++) {
            expandableListView.expandGroup(i);
        }
        expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> this.onGroupClick(parent, v, groupPosition, id));
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> this.onChildClick(parent, v, groupPosition, childPosition, id));
        refreshLayout.setOnRefreshListener(() -> this.onRefresh());
    }

    /**
     * Either the GPS or the network provider counts as on; when neither is on, scanning is skipped
     * and showLocationDialog points the user to the settings.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void onCloseClicked(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_setting_router);

        // Every extra read here is passed on unchanged by openAccessActivity. The bindModel extra
        // must name a BindModel constant, because Enum.valueOf throws on a missing or unknown
        // name.
        Intent intent = getIntent();
        this.deviceInfo = (BaseDeviceInfo) intent.getSerializableExtra("BaseDeviceInfo");
        this.fromSsid = intent.getStringExtra("FromSSID");
        this.macId = intent.getStringExtra("MAC_ID");
        this.firmwareVer = intent.getStringExtra("FirmwareVer");
        this.serverAddress = intent.getStringExtra("serverAddress");
        this.bindModel = BindModel.valueOf(intent.getStringExtra("bindModel"));
        this.deviceTypeData = intent.getStringExtra("deviceTypeData");
        this.server = intent.getStringExtra("server");
        this.serverOld = intent.getStringExtra("serverOld");

        initViews();

        // Request code 1 is the code onRequestPermissionsResult checks for; when the permission is
        // already held, scanning starts at once if location is on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            if (isLocationEnabled()) {
                scanWifiList();
            } else {
                showLocationDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because only one permission is requested; a denial or
        // an empty result shows a toast and leaves the list empty.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (isLocationEnabled()) {
                scanWifiList();
            } else {
                showLocationDialog();
            }
        } else {
            Toast.makeText(this, getString(R.string.required_scan_permission), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returning true marks the group tap as handled, so ExpandableListView never collapses or
     * expands a group.
     */
    private static boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }

    /**
     * Always returns true to consume the tap. If the phone has left the device access point, the
     * user is sent toward Wi-Fi settings. A null child opens the router connect dialog. A 5 GHz
     * network needs confirmation first when the device's isSupported() is false.
     */
    private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        if (!isSupportedDevice()) {
            showWifiSettingsDialog();
            return true;
        }

        WifiInfo wifi = (WifiInfo) adapter.getChild(groupPosition, childPosition);
        if (wifi == null) {
            showRouterConnectDialog(ApSettingRouterActivity::doNothing);
        } else {

            if (!deviceInfo.isSupported()
                    && WifiHelper.is5GHz(wifi.getScanResult().frequency)) {
                showTwoButtonAlert("", getString(R.string.is_5ghz_network), null, null, (result) -> onFiveGhzConfirmed(wifi, result));
            } else {
                connectToWifi(wifi);
            }
        }
        return true;
    }

    private static void doNothing(String ssid, String password) {
    }

    private void onFiveGhzConfirmed(WifiInfo wifi, boolean confirmed) {
        if (confirmed) {
            connectToWifi(wifi);
        }
    }

    private void onRefresh() {
        refreshLayout.setRefreshing(false);
        scanWifiList();
    }

    /**
     * Branches on the auth mode. OPEN without WEP binds at once with an empty password, and OPEN
     * with WEP asks for a password that may be left empty. RSNPSK warns and reaches the password
     * dialog only if the user continues. Any other mode asks for a required password, prefilled
     * with the one saved under the SSID.
     */
    private void connectToWifi(WifiInfo wifi) {
        if ("OPEN".equals(wifi.getAuthMode())) {
            if (!"WEP".equals(wifi.getEncryptType())) {
                bindRouter(this.deviceInfo.getName(), wifi.getSsid(), wifi.getAuthMode(), wifi.getEncryptType(), "", wifi);
            } else {
                final String ssid = wifi.getSsid();
                final String password = SettingsStore.getInstance().getString(ssid, "");
                askPassword(wifi, password, true);
            }
        } else if ("RSNPSK".equals(wifi.getAuthMode())) {
            showAlert("", getString(R.string.rsn_psk_notSupport));
            showTwoButtonAlert("", getString(R.string.rsn_psk_notSupport), getString(R.string.str_continue), getString(R.string.str_cancel), (result) -> onUnsupportedConfirmed(wifi, result));
        } else {
            final String ssid = wifi.getSsid();
            final String password = SettingsStore.getInstance().getString(ssid, "");
            askPassword(wifi, password, false);
        }
    }

    private void onUnsupportedConfirmed(WifiInfo wifi, boolean confirmed) {
        if (confirmed) {
            final String ssid = wifi.getSsid();
            final String password = SettingsStore.getInstance().getString(ssid, "");
            askPassword(wifi, password, false);
        }
    }

    private void askPassword(WifiInfo wifi, String password, boolean openSSid) {
        showPasswordDialog(wifi.getSsid(), getString(R.string.setup_input_password), password, (result) -> onPasswordEntered(openSSid, wifi, result));
    }

    /**
     * openSSid allows an empty entry; for other networks an empty entry only shows a toast and
     * nothing is sent. An entry that contains a space must be confirmed before it is used.
     */
    private void onPasswordEntered(boolean openSSid, WifiInfo wifi, String userinput) {
        if (openSSid || !TextUtils.isEmpty(userinput)) {
            if (userinput.contains(" ")) {
                showTwoButtonAlert("", getString(R.string.str_text_space_tips), getString(R.string.str_continue), getString(R.string.str_GoBack), (result) -> onSpaceConfirmed(wifi, userinput, openSSid, result));
            } else {
                bindRouter(this.deviceInfo.getName(), wifi.getSsid(), wifi.getAuthMode(), wifi.getEncryptType(), userinput, wifi);
            }
        } else {
            showToastIfAlive(getString(R.string.setup_input_password));
        }
    }

    /**
     * Going back reopens the password dialog prefilled with what the user typed, and the openSSid
     * rule is kept.
     */
    private void onSpaceConfirmed(WifiInfo wifi, String userinput, boolean openSSid, boolean confirmed) {
        if (confirmed) {
            bindRouter(this.deviceInfo.getName(), wifi.getSsid(), wifi.getAuthMode(), wifi.getEncryptType(), userinput, wifi);
        } else {
            askPassword(wifi, userinput, openSSid);
        }
    }

    private void showWifiSettingsDialog() {
        // The regex removes the literal {SSID_Prefix} placeholder from the message text.
        String message = getString(R.string.go_wifi_setting_note).replaceAll("[{]SSID_Prefix[}]", "");
        showTwoButtonAlert(getString(R.string.tips_not_device),
                message,
                getString(R.string.setup_router_check_btn_gotowifi_setting),
                getString(R.string.str_cancel),
                this::onWifiSettingsResult);
    }

    /**
     * Cancel finishes the whole activity, because nothing here can proceed without the device
     * access point.
     */
    private void onWifiSettingsResult(boolean confirmed) {
        if (confirmed) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else {
            finish();
        }
    }

    private void showLocationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.enabled_location))
                .setMessage(getString(R.string.open_location_services))
                .setPositiveButton(getString(R.string.actionBar_title_Setting), (di, button) -> openLocationSettings(di, button))
                .setNegativeButton(getString(R.string.str_cancel), null)
                .show();
    }

    private void openLocationSettings(DialogInterface di, int which) {
        this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Checks the device connection again before any network work. The cloud callback runs the
     * device steps inside an Observable and handles the single Result it emits. Each failure path
     * ends in a retry prompt that calls bindRouter again with the same arguments.
     */
    private void bindRouter(String deviceIp, String routerSsid, String authMode, String encryptType, String password, WifiInfo wifiInfo) {

        if (!isSupportedDevice()) {
            showWifiSettingsDialog();
            return;
        }

        showLoading();

        // The response supplies the command list that sendConfigCommands sends to the device next.
        ServiceLocator.getService(CloudBindService.class).getBindData(deviceInfo.getProductType(), bindModel, deviceInfo.getModuleType().moduleId, deviceInfo.getDeviceId(), server, serverOld, firmwareVer, deviceTypeData, deviceIp, new RequestCallback<BindData>() {
            @Override
            public void onSuccess(BindData response) {

                ApSettingRouterActivity.this.bindData = response;
                RxSchedulers.applySchedulers(io.reactivex.Observable.create(emitter -> {

                    // Device commands go first; if they fail, that Result is emitted and the
                    // router settings are never sent.
                    Result<Integer> result1 = sendConfigCommands(deviceIp, ApSettingRouterActivity.this.bindData.getCommands());
                    if (result1.getCode() != 0) {
                        emitter.onNext(result1);
                        return;
                    }

                    String auth = authMode;
                    String encrypt = encryptType;
                    // AK modules always get WPA2PSK with AES, whatever auth and encryption the
                    // scanned network reported.
                    if (ApSettingRouterActivity.this.deviceInfo != null && ApSettingRouterActivity.this.deviceInfo.isAkModule()) {
                        auth = "WPA2PSK";
                        encrypt = "AES";
                    }

                    Result<Integer> configResult;
                    // Chooses one of three senders: an AK module without the capability uses the
                    // simple form, an AK module with it uses the extended form, and every other
                    // module uses configureRouter.
                    if (ApSettingRouterActivity.this.deviceInfo.isAkModule() && !ApSettingRouterActivity.this.deviceInfo.hasCapability()) {
                        configResult = RouterConfigBuilder.configureRouterSimple(deviceIp, routerSsid, auth, encrypt, password);
                    } else if (ApSettingRouterActivity.this.deviceInfo.isAkModule()) {
                        configResult = RouterConfigBuilder.configureRouterExtended(deviceIp, routerSsid, auth, encrypt, password, null);
                    } else {
                        configResult = RouterConfigBuilder.configureRouter(deviceIp, routerSsid, auth, encrypt, password, null);
                    }

                    emitter.onNext(configResult);
                })).subscribe((result) -> {
                    // The Observable is untyped, so the emitted value is cast back to
                    // Result<Integer>.
                    Result<Integer> configResult = (Result<Integer>) result;
                    dismissLoading();

                    if (configResult.getCode() == 0) {
                        // On success the network, the password under "<ssid>"
                        // and the last successful SSID are stored before moving on.
                        SettingsStore.getInstance().saveWifiInfo(wifiInfo);
                        SettingsStore.getInstance().putString(routerSsid, password);
                        SettingsStore.getInstance().setLastSuccessSsid(wifiInfo.getSsid());
                        openAccessActivity(wifiInfo, password, wifiInfo.getSecurity());
                    } else {
                        // A failed device step only offers a retry; cancel leaves the user on this
                        // list.
                        showTwoButtonAlert("", getString(R.string.java_SettingFailed_try_again), getString(R.string.remote_ReTry), getString(R.string.str_cancel), (confirmed) -> retryIfConfirmed(deviceIp, routerSsid, authMode, encryptType, password, wifiInfo, confirmed));
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                dismissLoading();
                // A cloud failure shows its code as the dialog title; cancel here finishes the
                // activity, unlike a failed device step.
                showTwoButtonAlert(code + "", msg, getString(R.string.remote_ReTry), getString(R.string.str_cancel), (confirmed) -> retryOrFinish(deviceIp, routerSsid, authMode, encryptType, password, wifiInfo, confirmed));
            }

            private void retryOrFinish(String deviceIp, String routerSsid, String authMode, String encryptType, String password, WifiInfo wifiInfo, boolean confirmed) {
                if (confirmed) {
                    bindRouter(deviceIp, routerSsid, authMode, encryptType, password, wifiInfo);
                } else {
                    ApSettingRouterActivity.this.finish();
                }
            }

            private void retryIfConfirmed(String deviceIp, String routerSsid, String authMode, String encryptType, String password, WifiInfo wifiInfo, boolean confirmed) {
                if (confirmed) {
                    bindRouter(deviceIp, routerSsid, authMode, encryptType, password, wifiInfo);
                }
            }
        });
    }

    /**
     * Passes on the extras read in onCreate together with the chosen network, the password and the
     * bind data, then finishes so that Back does not return to this list.
     */
    private void openAccessActivity(WifiInfo wifiInfo, String password, int security) {
        Intent intent = new Intent(this.context, ApSettingAccessActivity.class);
        intent.putExtra("BaseDeviceInfo", this.deviceInfo);
        intent.putExtra("FromSSID", this.fromSsid);
        intent.putExtra("wifiInfo", (android.os.Parcelable) wifiInfo);
        intent.putExtra("ToRouterPassword", password);
        intent.putExtra("MAC_ID", this.macId);
        intent.putExtra("FirmwareVer", this.firmwareVer);
        intent.putExtra("serverAddress", this.serverAddress);
        intent.putExtra("uuid", this.uuid);
        intent.putExtra("bindModel", this.bindModel.name());
        intent.putExtra("bindData", this.bindData);
        intent.putExtra("deviceTypeData", this.deviceTypeData);
        intent.putExtra("server", this.server);
        intent.putExtra("serverOld", this.serverOld);
        startActivity(intent);
        finish();
    }

    /**
     * Shows one untitled group when nothing is recommended; otherwise "recommended" is group 0 and
     * "other" is group 1. Every position lookup goes through hasRecommended to pick the list.
     */
    private static class WifiListAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;
        private ArrayList<WifiInfo> recommended;
        private ArrayList<WifiInfo> others;
        private Context context;

        public WifiListAdapter(Context context, ArrayList<WifiInfo> recommended, ArrayList<WifiInfo> others) {
            this.context = context;
            this.recommended = recommended;
            this.others = others;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            return hasRecommended() ? 2 : 1;
        }

        private boolean hasRecommended() {
            return recommended.size() > 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return (hasRecommended() && groupPosition == 0 ? recommended : others).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // An index past the end of the other list returns null instead of throwing, and
            // onChildClick handles null as the router connect entry.
            if (hasRecommended()) {
                if (groupPosition == 0) {
                    return recommended.get(childPosition);
                } else if (childPosition < this.others.size()) {
                    return others.get(childPosition);
                } else {
                    return null;
                }
            } else if (childPosition < this.others.size()) {
                return others.get(childPosition);
            } else {
                return null;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call, and convertView is not reused.
            convertView = inflater.inflate(R.layout.wifi_group_list_view, null);
            TextView wifi_name = convertView.findViewById(R.id.wifi_title);
            if (hasRecommended()) {
                wifi_name.setText(groupPosition == 0 ? R.string.recommended_networks : R.string.other_networks);
            } else {
                // With only one group, the header title is hidden.
                wifi_name.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.wifi_child_list_view, null);
            WifiInfo wifi = (hasRecommended() && groupPosition == 0 ? recommended : others).get(childPosition);

            TextView wifi_name = convertView.findViewById(R.id.wifi_name);
            ImageView wifi_lock = convertView.findViewById(R.id.wifi_lock);
            ImageView wifi_level = convertView.findViewById(R.id.wifi_level);

            wifi_name.setText(wifi.getSsid());
            // Signal icon from the RSSI in dBm: above -60 gives wifi4, above -70 wifi3, above -80
            // wifi2, otherwise wifi1. For example, -65 is not above -60 but is above -70, so it
            // gets wifi3.
            wifi_level.setImageResource(wifi.getScanResult().level > -60 ? R.drawable.wifi4 : wifi.getScanResult().level > -70 ? R.drawable.wifi3 : wifi.getScanResult().level > -80 ? R.drawable.wifi2 : R.drawable.wifi1);

            // A security value of 0 marks an open network, and the lock icon is then not drawn.
            if (wifi.getSecurity() == 0) {
                wifi_lock.setWillNotDraw(true);
            }

            return convertView;
        }
    }
}

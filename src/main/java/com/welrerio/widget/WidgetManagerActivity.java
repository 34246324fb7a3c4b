/*
 * Configures a home screen widget: the user picks a home, then devices, groups and scenes from it,
 * and the picks are stored for that widget. Loading runs as a chain in which each success callback
 * starts the next request: homes, devices, groups, scenes, then the group-to-device map, after
 * which the list is rebuilt. Any request failure goes to requestErrorHandler and shows its code
 * and message. With several homes, the first confirm press fixes the home; a later press saves
 * each selected item in order, returns the widget id with RESULT_OK and asks the widget's provider
 * to redraw.
 */
package com.welrerio.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ErrorConsumer;
import app.util.SettingsStore;
import app.widget.ImageLoader;
import app.widget.WidgetDataLoader;

import bean.WidgetItem;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.briturn.light.R;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.welrerio.widget.model.MySection;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import device.util.InstanceCache;
import device.util.SessionTokenProvider;

import app.model.DeviceItem;
import app.model.DeviceState;
import app.model.GroupItem;
import app.model.HomeItem;
import app.model.SceneItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import data.WidgetDeviceStore;

import manager.DeviceSyncManager;

public class WidgetManagerActivity extends RxAppCompatActivity {
    /**
     * Comes from the appWidgetId extra: -1 when that extra is absent, and 0 when the intent has no
     * extras at all.
     */
    public int widgetId;
    public WidgetDeviceStore deviceStore;
    @BindView(R.id.activity_widget_update_listView1)
    RecyclerView recyclerView;
    @BindView(R.id.activity_widget_update_tvNoDev)
    TextView _tvNoDev;
    @BindView(R.id.activity_widget_update_Layoutloadding)
    View _loadingView;
    @BindView(R.id.activity_widget_update_btnConfirm)
    Button btn_confirm;
    @BindView(R.id.activity_widget_update_btnCancel)
    Button btn_cancel;

    /**
     * Maps a group id to its member device ids; it is null until onGroupMapLoaded, and
     * rebuildSections and saveItems run only after that.
     */
    private Map<Long, List<Long>> groupDeviceIds;
    /**
     * Becomes true once a home is fixed, either automatically for a single home or by confirm; it
     * switches confirm from choosing a home to saving.
     */
    private boolean homeSelected;
    /**
     * 0 means no home is chosen, and confirm refuses to go on with it.
     */
    private long homeId;
    /**
     * Kept in click order, which becomes each item's saved position.
     */
    private ArrayList<WidgetItem> selectedItems = new ArrayList<>();
    private ArrayList<MySection> deviceSections = new ArrayList<>();
    private ArrayList<MySection> homeSections = new ArrayList<>();
    private ArrayList<HomeItem> homes = new ArrayList<>();
    private ArrayList<DeviceItem> devices = new ArrayList<>();
    private ArrayList<GroupItem> groups = new ArrayList<>();
    private ArrayList<SceneItem> scenes = new ArrayList<>();
    /**
     * Shared by every request, so a failure at any step of the chain ends on the message screen.
     */
    private ErrorConsumer requestErrorHandler = new ErrorConsumer() {
        @Override
        public void onError(RequestErrorException e) {
            onRequestError(e);
        }
    };

    private void onGroupsLoaded(List<GroupItem> loadedGroups) {
        this.groups.clear();
        this.groups.addAll(loadedGroups);
        // Next step of the chain, run only after groups are stored.
        loadScenes(this.homeId);
    }

    private void onHomesLoaded(List<HomeItem> loadedHomes) {
        this.homes.clear();
        this.homes.addAll(loadedHomes);
        this.homeSections.clear();
        // With no homes nothing is added, and only the loading view is hidden below.
        if (this.homes.size() > 0) {
            // A single home is selected automatically and its devices are loaded right away
            if (this.homes.size() == 1) {
                homeSelected = true;
                this.homeId = this.homes.get(0).id;
                loadDevices(this.homeId);
                return;
            }
            // Several homes: a header plus one type-0 row per home, whose id is the home id as
            // text.
            this.homeSections.add(new MySection(true, getString(R.string.tab_home)));
            for (HomeItem info : this.homes) {
                WidgetItem item = new WidgetItem(0, info.name, String.valueOf(info.id));
                this.homeSections.add(new MySection(item));
                Log.i("widget", "onLoadHomeSuccess name: " + info.name + " id: " + info.id);
            }
        }
        Log.i("widget", "onLoadHomeSuccess size: " + String.valueOf(this.homeSections.size()));
        this._loadingView.setVisibility(View.GONE);
        if (this.homeSections.size() > 0) {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            WidgetSectionAdapter adapter = new WidgetSectionAdapter(this.homeSections);
            this.recyclerView.setAdapter(adapter);
            this.recyclerView.setVisibility(View.VISIBLE);
            this.btn_confirm.setVisibility(View.VISIBLE);
            Log.i("widget", "homeDisplayList size: " + this.homeSections.size());
        }
    }

    private void onScenesLoaded(List<SceneItem> loadedScenes) {
        this.scenes.clear();
        this.scenes.addAll(loadedScenes);
        loadGroupMap(this.homeId);
    }

    private void returnResult() {
        Intent resultValue = new Intent();
        // The key "appWidgetId" equals AppWidgetManager.EXTRA_APPWIDGET_ID, and RESULT_OK replaces
        // the RESULT_CANCELED set in onCreate, so the widget is kept.
        resultValue.putExtra("appWidgetId", this.widgetId);
        setResult(Activity.RESULT_OK, resultValue);
        // Android sends no update after a configuration screen, so the widget's provider is asked
        // for one: it draws the saved items and syncs their state.
        sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(AppWidgetManager.getInstance(this).getAppWidgetInfo(this.widgetId).provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {this.widgetId}));
        finish();
    }

    /**
     * Error and empty state: only the message and the cancel button stay visible.
     */
    private void showMessage(String message) {
        this._loadingView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.GONE);
        this._tvNoDev.setVisibility(View.VISIBLE);
        this._tvNoDev.setText(message);
        this.btn_confirm.setVisibility(View.GONE);
        this.btn_cancel.setVisibility(View.VISIBLE);
    }

    private void onRequestError(RequestErrorException ex) {
        // The text reads "code = ", then the exception's code, a colon and its message.
        showMessage("code = " + ex.getCode() + ":" + ex.getMessage());
    }

    /**
     * Both buttons are hidden as well, so confirm cannot be pressed again while requests run.
     */
    private void showLoading() {
        this._loadingView.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);
        this._tvNoDev.setVisibility(View.GONE);
        this.btn_confirm.setVisibility(View.GONE);
        this.btn_cancel.setVisibility(View.GONE);
    }

    /**
     * A group missing from the map counts as empty. With map {7: [1, 2]} and groups 7 and 8,
     * device 2 gives true and device 3 gives false.
     */
    private boolean isInAnyGroup(long deviceId) {
        for (GroupItem group : this.groups) {
            List<Long> deviceIdList = new ArrayList<>();
            if (this.groupDeviceIds.containsKey(group.id)) {
                deviceIdList = this.groupDeviceIds.get(group.id);
            }
            if (deviceIdList.contains(deviceId)) {
                return true;
            }
        }
        return false;
    }

    private void rebuildSections() {
        this.deviceSections.clear();
        if (this.devices.size() > 0) {
            this.deviceSections.add(new MySection(true, getString(R.string.text_Devices)));
            for (DeviceItem device : this.devices) {
                // A device that belongs to any group is listed only through that group.
                if (!isInAnyGroup(device.id)) {
                    WidgetItem item = new WidgetItem(1, device.displayName, String.valueOf(device.id));
                    this.deviceSections.add(new MySection(item));
                }
            }
            // Drop the header when every device belongs to a group
            if (this.deviceSections.size() == 1) {
                this.deviceSections.remove(0);
            }
        }
        if (this.groups.size() > 0) {
            this.deviceSections.add(new MySection(true, getString(R.string.text_Groups)));
            for (GroupItem group : this.groups) {
                WidgetItem item = new WidgetItem(2, group.displayName, String.valueOf(group.id));
                this.deviceSections.add(new MySection(item));
            }
        }
        if (this.scenes.size() > 0) {
            this.deviceSections.add(new MySection(true, getString(R.string.text_Scenes)));
            for (SceneItem scene : this.scenes) {
                WidgetItem item = new WidgetItem(3, scene.displayName, String.valueOf(scene.id));
                this.deviceSections.add(new MySection(item));
            }
        }
        // Sections run devices, groups, scenes; row types 1, 2 and 3 tell saveItems which list to
        // look the id up in.
        if (this.deviceSections.size() > 0) {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            WidgetSectionAdapter adapter = new WidgetSectionAdapter(this.deviceSections);
            this.recyclerView.setAdapter(adapter);
            this._loadingView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
            this.btn_confirm.setVisibility(View.VISIBLE);
            return;
        }
        // Nothing to offer: the not-selected message is shown and confirm is hidden.
        this._loadingView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.GONE);
        this._tvNoDev.setVisibility(View.VISIBLE);
        this._tvNoDev.setText(getString(R.string.widget_not_select));
        this.btn_confirm.setVisibility(View.GONE);
    }

    private void loadDevices(long homeId) {
        InstanceCache.getInstance(WidgetDataLoader.class).getDeviceList(homeId)
                .subscribe(list -> onDevicesLoaded(list), requestErrorHandler);
    }

    private void loadGroupMap(long homeId) {
        InstanceCache.getInstance(WidgetDataLoader.class).getDeviceRelations(homeId)
                .subscribe(map -> onGroupMapLoaded(map), requestErrorHandler);
    }

    private void loadGroups(long homeId) {
        InstanceCache.getInstance(WidgetDataLoader.class).getGroupList(homeId)
                .subscribe(list -> onGroupsLoaded(list), requestErrorHandler);
    }

    private void loadHomes() {
        Log.i("widget", "loadHome");
        // Without a user token no request is made, and the user is asked to log in first.
        if (SessionTokenProvider.getUserToken() == null) {
            Log.i("widget", "token is null");
            showMessage(getString(R.string.widget_first_login));
            return;
        }
        InstanceCache.getInstance(WidgetDataLoader.class).getHomeList()
                .subscribe(list -> onHomesLoaded(list), requestErrorHandler);
    }

    private void loadScenes(long homeId) {
        InstanceCache.getInstance(WidgetDataLoader.class).getSceneList(homeId)
                .subscribe(list -> onScenesLoaded(list), requestErrorHandler);
    }

    private void saveItems(int i) {
        // Each call saves index i and then calls itself with i + 1; the call with i equal to the
        // size returns the result. An item whose entity is no longer in the loaded lists is
        // skipped, but positions stay equal to the list index. Selecting A, a missing B and then C
        // saves A at 0 and C at 2.
        if (i < this.selectedItems.size()) {
            WidgetItem item = this.selectedItems.get(i);
            model.DeviceItem deviceItem = new model.DeviceItem();
            deviceItem.widgetId = this.widgetId;
            deviceItem.type = item.getType();
            // WidgetItem holds ids as text, so they are parsed back here.
            deviceItem.id = Long.parseLong(item.getId());
            deviceItem.homeId = this.homeId;
            deviceItem.position = i;
            deviceItem.displayName = item.getText();
            if (item.getType() == 1) {
                // Only online devices are searched, so a device that went offline is skipped.
                DeviceItem device = DeviceSyncManager.findDevice(deviceItem.id, this.devices);
                if (device == null) {
                    saveItems(i + 1);
                    return;
                }
                deviceItem.anyOn = device.status.anyOn;
                deviceItem.allOn = device.status.allOn;
                deviceItem.name = device.name;
                deviceItem.imageUrl = "";
                deviceItem.memberIds = new ArrayList<>();
                this.deviceStore.saveDevice(deviceItem);
            } else if (item.getType() == 2) {
                GroupItem group = DeviceSyncManager.findGroup(deviceItem.id, this.groups);
                if (group == null) {
                    saveItems(i + 1);
                    return;
                }
                // A group missing from the map has no members, as in isInAnyGroup.
                List<Long> deviceList = this.groupDeviceIds.containsKey(deviceItem.id) ? this.groupDeviceIds.get(deviceItem.id) : new ArrayList<>();
                Iterator<Long> it = deviceList.iterator();
                // Members absent from devices are ignored. anyOn is true if any member has anyOn,
                // allOn only if every member found has allOn. Members {allOn}, {off} give
                // anyOn = true and allOn = false.
                boolean allOn = true;
                boolean anyOn = false;
                while (it.hasNext()) {
                    DeviceItem member = DeviceSyncManager.findDevice(it.next(), this.devices);
                    if (member != null) {
                        DeviceState status = member.status;
                        if (!status.allOn) {
                            allOn = false;
                            if (status.anyOn) {
                                anyOn = true;
                            }
                        } else {
                            anyOn = true;
                        }
                    }
                }
                deviceItem.anyOn = anyOn;
                // When no member is found, the loop leaves allOn true and anyOn false; the and
                // turns allOn false, so an empty group is never stored as all on.
                deviceItem.allOn = allOn && anyOn;
                deviceItem.name = group.name;
                deviceItem.imageUrl = "";
                deviceItem.memberIds = deviceList;
                this.deviceStore.saveDevice(deviceItem);
            } else if (item.getType() == 3) {
                SceneItem scene = DeviceSyncManager.findScene(deviceItem.id, this.scenes);
                if (scene == null) {
                    saveItems(i + 1);
                    return;
                }
                // Scenes are always stored as fully on, with their name.
                deviceItem.anyOn = true;
                deviceItem.allOn = true;
                deviceItem.imageUrl = scene.imageUrl;
                deviceItem.name = scene.name;
                deviceItem.memberIds = new ArrayList<>();
                this.deviceStore.saveDevice(deviceItem);
                // The scene image is fetched only when no cached file exists under the name
                // derived from its URL in the pictures directory.
                if (!TextUtils.isEmpty(scene.imageUrl)) {
                    String cacheKey = model.DeviceItem.toFileName(scene.imageUrl);
                    if (SettingsStore.getInstance().loadImage(cacheKey, App.getInstance().getPicturesDir()) == null) {
                        InstanceCache.getInstance(ImageLoader.class).load(scene.imageUrl);
                    }
                }
            } else {
                // An unknown row type stops saving with a message: items saved so far stay stored,
                // and the screen stays open without a result.
                showMessage("Unknown error!");
                return;
            }
            saveItems(i + 1);
            return;
        }
        // Reached only after every index has been handled.
        returnResult();
    }

    private void onGroupMapLoaded(Map<Long, List<Long>> groupMap) {
        // Last step of the chain; the map must be stored before rebuildSections, which reads it
        // through isInAnyGroup.
        this.groupDeviceIds = groupMap;
        rebuildSections();
    }

    /**
     * Only online devices are kept, whether on or off; offline ones never appear in the list or in
     * saved items.
     */
    private void onDevicesLoaded(List<DeviceItem> loadedDevices) {
        this.devices.clear();
        for (DeviceItem device : loadedDevices) {
            if (device.status.online) {
                this.devices.add(device);
            }
        }
        // Groups are requested only after devices are filtered, which keeps the chain in order.
        loadGroups(this.homeId);
    }

    @OnClick({R.id.activity_widget_update_btnCancel})
    void cancel() {
        // Leaves with the RESULT_CANCELED set in onCreate.
        finish();
    }

    @OnClick({R.id.activity_widget_update_btnConfirm})
    void confirm() {
        String text;
        // First press when several homes exist: fixes the chosen home and loads its contents; once
        // the list is rebuilt, a later press saves.
        if (!this.homeSelected) {
            if (this.homeId != 0) {
                this.homeSelected = true;
                showLoading();
                loadDevices(this.homeId);
                return;
            }
            text = getString(R.string.widget_no_select_home);
        } else if (this.selectedItems.size() > 0) {
            showLoading();
            // The widget's earlier records are removed first, so the saved items replace them
            // rather than adding to them.
            this.deviceStore.removeWidget(this.widgetId);
            saveItems(0);
            return;
        } else {
            text = getString(R.string.widget_no_select);
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_manager);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.widgetId = bundle.getInt("appWidgetId", -1);
        }
        Log.i("widget", "onCreate widgetId: " + this.widgetId);
        // Set first so that leaving by cancel or back before saving reports the setup as
        // cancelled, and Android then does not keep the widget.
        setResult(Activity.RESULT_CANCELED);
        // Binding has to follow setContentView and come before loadHomes, which may write to the
        // bound views at once.
        ButterKnife.bind(this);
        this.deviceStore = WidgetDeviceStore.getInstance();
        loadHomes();
    }

    private class WidgetSectionAdapter extends BaseSectionQuickAdapter<MySection, BaseViewHolder> {
        /**
         * Maps home id text to its row's checkbox, filled as rows are drawn, so onHomeItemClicked
         * can uncheck every other home.
         */
        private Map<String, CheckBox> homeCheckBoxes = new HashMap<>();

        public WidgetSectionAdapter(List<MySection> data) {
            super(R.layout.list_item_widget, R.layout.list_item_section_header, data);
        }

        private void onHomeItemClicked(CheckBox cb, WidgetItem item, View view) {
            boolean newChecked = !cb.isChecked();
            cb.setChecked(newChecked);
            if (newChecked) {
                WidgetManagerActivity.this.homeId = Long.parseLong(item.getId());
                // Only one home can be checked at a time
                for (String key : this.homeCheckBoxes.keySet()) {
                    if (!key.equals(item.getId())) {
                        this.homeCheckBoxes.get(key).setChecked(false);
                    }
                }
                return;
            }
            // Unchecking the chosen home clears homeId, so confirm asks for a home again.
            WidgetManagerActivity.this.homeId = 0;
        }

        private void onItemClicked(CheckBox cb, WidgetItem item, View view) {
            boolean newChecked = !cb.isChecked();
            cb.setChecked(newChecked);
            if (newChecked) {
                // Adding at the end keeps selection order for saveItems; unchecking removes the
                // item wherever it stands.
                WidgetManagerActivity.this.selectedItems.add(item);
            } else {
                WidgetManagerActivity.this.selectedItems.remove(item);
            }
        }

        @Override
        protected void convert(BaseViewHolder helper, MySection item) {
            WidgetItem data = item.t;
            helper.setText(R.id.tv, data.getText());
            if (data.getType() == 0) {
                CheckBox checkBox = helper.getView(R.id.cb);
                // Home rows are always drawn unchecked and registered under their id.
                checkBox.setChecked(false);
                this.homeCheckBoxes.put(data.getId(), checkBox);
                helper.getView(R.id.ll).setOnClickListener(view -> onHomeItemClicked(checkBox, data, view));
                return;
            }
            CheckBox itemCheckBox = helper.getView(R.id.cb);
            // Other rows take their check from selectedItems, so a redrawn row shows its current
            // selection.
            itemCheckBox.setChecked(WidgetManagerActivity.this.selectedItems.contains(data));
            helper.getView(R.id.ll).setOnClickListener(view -> onItemClicked(itemCheckBox, data, view));
        }

        @Override
        protected void convertHead(BaseViewHolder helper, MySection item) {
            helper.setText(R.id.tv_main_header, item.header).setTextColor(R.id.tv_main_header, Color.BLACK).setVisible(R.id.header_indicator, false);
        }
    }
}

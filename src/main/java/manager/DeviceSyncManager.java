/*
 * Refreshes stored widget items from the cloud. syncDevice finds which home a stored item belongs
 * to, and syncHome loads that home's devices, groups and group-to-device relations together. apply
 * then writes the derived state back into every stored item of that home and redraws the widgets.
 * The store, loader and widget manager are fetched on each call rather than held as fields.
 */
package manager;

import android.appwidget.AppWidgetManager;
import android.util.Log;

import app.model.DeviceItem;
import app.model.GroupItem;
import app.model.SceneItem;
import app.widget.WidgetDataLoader;

import com.welrerio.wifi.Common.App;

import data.WidgetDeviceStore;

import device.util.InstanceCache;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Brings the widgets' stored items in step with the cloud: online, on and entity type of each
 * device and group of the synced item's home, then redraws those widgets.
 */
public class DeviceSyncManager {
    /**
     * Created when the class loads; the class has no fields, so the instance holds no state.
     */
    private static final DeviceSyncManager instance = new DeviceSyncManager();

    public static DeviceSyncManager getInstance() {
        return instance;
    }

    /**
     * Each finder is a linear scan that returns the first match by id, or null when none matches;
     * an empty list gives null.
     */
    public static DeviceItem findDevice(long id, List<DeviceItem> devices) {
        for (DeviceItem device : devices) {
            if (device.id == id) return device;
        }
        return null;
    }

    public static GroupItem findGroup(long id, List<GroupItem> groups) {
        for (GroupItem group : groups) {
            if (group.id == id) return group;
        }
        return null;
    }

    public static SceneItem findScene(long id, List<SceneItem> scenes) {
        for (SceneItem scene : scenes) {
            if (scene.id == id) return scene;
        }
        return null;
    }

    /**
     * Syncs the home of the stored item with this id.
     */
    public void syncDevice(long id) {
        // Stops at the first stored item with this id, so only that item's home is synced, even if
        // the id appears on several widgets.
        WidgetDeviceStore store = WidgetDeviceStore.getInstance();
        for (int widgetId : store.getWidgetIds()) {
            // model.DeviceItem is the stored widget item; the imported DeviceItem is the cloud
            // type the loader returns.
            for (model.DeviceItem item : store.getDevicesForWidget(widgetId)) {
                if (item.id == id) {
                    syncHome(item.homeId);
                    return;
                }
            }
        }
    }

    private void syncHome(long homeId) {
        WidgetDataLoader loader = InstanceCache.getInstance(WidgetDataLoader.class);
        // zip waits for all three sources and combines their first emissions. apply runs inside
        // the zipper, so an exception thrown there reaches the error callback just like a load
        // failure.
        Observable.zip(loader.getDeviceList(homeId), loader.getGroupList(homeId), loader.getDeviceRelations(homeId),
                        (devices, groups, relations) -> {
                            apply(homeId, devices, groups, relations);
                            return true;
                        })
                .subscribe(done -> Log.i("widget", "sync home " + homeId), e -> Log.i("widget", "sync failed: " + e));
    }

    private void apply(long homeId, List<DeviceItem> devices, List<GroupItem> groups, Map<Long, List<Long>> relations) {
        WidgetDeviceStore store = WidgetDeviceStore.getInstance();
        AppWidgetManager manager = AppWidgetManager.getInstance(App.getInstance());
        // Every widget is redrawn, including widgets that hold no item of this home.
        for (int widgetId : store.getWidgetIds()) {
            ArrayList<model.DeviceItem> items = store.getDevicesForWidget(widgetId);
            for (model.DeviceItem item : items) {
                if (item.homeId != homeId) continue;
                if (item.type == 1) {
                    DeviceItem device = findDevice(item.id, devices);
                    // A device missing from the cloud list reads as offline and off, with a null
                    // entity type.
                    item.online = device != null && device.status.online;
                    item.on = device != null && device.status.anyOn;
                    item.entityType = device == null ? null : device.entityType;
                } else if (item.type == 2) {
                    GroupItem group = findGroup(item.id, groups);
                    // Group state is an OR over the member devices. Example: with members 5 and 6
                    // where only 6 is online, online becomes true. With no relations entry the
                    // loop is empty, and both flags stay false.
                    List<Long> members = relations.get(item.id);
                    item.online = false;
                    item.on = false;
                    for (long memberId : members == null ? new ArrayList<Long>() : members) {
                        DeviceItem device = findDevice(memberId, devices);
                        item.online |= device != null && device.status.online;
                        item.on |= device != null && device.status.anyOn;
                    }
                    // A group missing from the cloud list is shown offline even when members are
                    // online, but its on flag keeps the members' OR.
                    item.online &= group != null;
                    item.entityType = group == null ? null : group.entityType;
                } else {
                    // Any other type is always shown online, and its on flag and entity type stay
                    // as stored.
                    item.online = true;
                }
                store.saveDevice(item);
            }
            WidgetUpdater.updateWidget(manager, widgetId, App.getInstance());
        }
    }
}

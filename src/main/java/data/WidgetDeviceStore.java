/*
 * Persists widget items as one JSON array per widget id, with the id as the key. Every save reads
 * the whole list, drops the item at the same position, adds the new one and writes the list back
 * with commit. The methods are synchronized so that these read-modify-write steps in one process
 * do not interleave.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import app.network.JsonHelper;

import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.Common.App;

import java.util.ArrayList;
import java.util.Comparator;

import model.DeviceItem;

/**
 * The items of each placed widget, kept in the shared preferences "widget_devices" under the
 * widget's id and listed in their saved position order.
 */
public class WidgetDeviceStore {
    /**
     * Created eagerly, so every caller shares this one instance and its lock.
     */
    private static final WidgetDeviceStore instance = new WidgetDeviceStore();

    public static WidgetDeviceStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("widget_devices", Context.MODE_PRIVATE);
    }

    public synchronized ArrayList<DeviceItem> getDevicesForWidget(int widgetId) {
        String json = prefs().getString(String.valueOf(widgetId), null);
        // A widget with nothing saved gives an empty, modifiable list.
        ArrayList<DeviceItem> items = json == null ? new ArrayList<>()
                : JsonHelper.getInstance().getGson().fromJson(json, new TypeToken<ArrayList<DeviceItem>>() { }.getType());
        // Sorts on each read. Saved positions 2, 0, 1 come back in the order 0, 1, 2.
        items.sort(Comparator.comparingInt(item -> item.position));
        return items;
    }

    /**
     * Saves the item, replacing the one at its position on its widget.
     */
    public synchronized void saveDevice(DeviceItem item) {
        ArrayList<DeviceItem> items = getDevicesForWidget(item.widgetId);
        // Keeps one item per position: saving position 1 twice leaves only the later item.
        items.removeIf(old -> old.position == item.position);
        items.add(item);
        put(item.widgetId, items);
    }

    public synchronized void removeWidget(int widgetId) {
        prefs().edit().remove(String.valueOf(widgetId)).commit();
    }

    public synchronized int[] getWidgetIds() {
        // Treats every key in this file as a widget id and parses it as an int.
        int[] ids = new int[prefs().getAll().size()];
        int i = 0;
        for (String key : prefs().getAll().keySet()) {
            ids[i++] = Integer.parseInt(key);
        }
        return ids;
    }

    private void put(int widgetId, ArrayList<DeviceItem> items) {
        // commit writes to disk before returning, so a following read sees the new list.
        prefs().edit().putString(String.valueOf(widgetId), JsonHelper.getInstance().toJsonList(items)).commit();
    }
}

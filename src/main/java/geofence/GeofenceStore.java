/*
 * Static helpers that read and write three keys. Lists are stored whole as JSON, so each save
 * replaces the earlier list. Writes use apply, which updates memory at once and writes to disk
 * later.
 */
package geofence;

import android.content.Context;
import android.content.SharedPreferences;

import app.network.JsonHelper;

import com.google.gson.reflect.TypeToken;
import com.welrerio.magichome2.server.geofencing.bean.GeofenceTriggerInfo;
import com.welrerio.magichome2.server.geofencing.bean.GeofencingInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The registered homes' fences, the phone id they are uploaded under and the recent fence events,
 * kept as JSON in the shared preferences "geofence_store".
 */
public class GeofenceStore {
    /**
     * These key names are what is stored on disk; renaming one loses the data saved under it.
     */
    private static final String INFOS = "geofencingInfos";
    private static final String PHONE_ID = "phoneId";
    private static final String TRIGGERS = "triggerInfos";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("geofence_store", Context.MODE_PRIVATE);
    }

    /**
     * The type token tells Gson the element class. A missing key, or stored JSON null, gives an
     * empty list, and malformed JSON throws from Gson.
     */
    private static <T> List<T> read(Context context, String key, Type type) {
        String json = prefs(context).getString(key, null);
        List<T> list = json == null ? null : JsonHelper.getInstance().getGson().fromJson(json, type);
        return list == null ? new ArrayList<>() : list;
    }

    public static List<GeofencingInfo> getGeofencingInfos(Context context) {
        return read(context, INFOS, new TypeToken<ArrayList<GeofencingInfo>>() { }.getType());
    }

    public static void saveGeofencingInfos(Context context, List<GeofencingInfo> infos) {
        // Saving a null list stores JSON null, which read turns back into an empty list.
        prefs(context).edit().putString(INFOS, JsonHelper.getInstance().toJson(infos)).apply();
    }

    public static String getPhoneId(Context context) {
        // Returns null until a phone id has been saved.
        return prefs(context).getString(PHONE_ID, null);
    }

    public static void savePhoneId(Context context, String phoneId) {
        prefs(context).edit().putString(PHONE_ID, phoneId).apply();
    }

    public static List<GeofenceTriggerInfo> getTriggerInfos(Context context) {
        return read(context, TRIGGERS, new TypeToken<ArrayList<GeofenceTriggerInfo>>() { }.getType());
    }

    /**
     * Replaces the whole event list; callers append to what getTriggerInfos returned and save it
     * back.
     */
    public static void saveTriggerInfos(Context context, List<GeofenceTriggerInfo> infos) {
        prefs(context).edit().putString(TRIGGERS, JsonHelper.getInstance().toJson(infos)).apply();
    }

    /**
     * After a reboot no fence is registered any more; the saved fences stay, to be added again, so
     * nothing here is reset.
     */
    public static void resetOnBoot(Context context) {
    }
}

/*
 * Wraps the widget's backend calls as Observables. Each public method creates one whose
 * subscription sends a request through ApiClient. The matching loaded handler turns the raw
 * response (lists and maps of JSON values) into model items and passes them to onNext, while the
 * error handler logs and calls onError. Because of observeOn, handlers run on the Android main
 * thread. Emitters receive one onNext or an onError but no onComplete in this code, so operators
 * that wait for completion do not finish.
 */
package app.widget;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.util.Log;

import com.briturn.light.R;
import com.google.gson.JsonObject;
import com.welrerio.wifi.Common.App;

import app.model.DeviceItem;
import app.model.DeviceState;
import app.model.GroupItem;
import app.model.HomeItem;
import app.model.SceneItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.network.ApiClient;

import app.network.JsonRequestBody;

import io.reactivex.Emitter;
import io.reactivex.Observable;

public class WidgetDataLoader {

    /**
     * Each subscription sends a new request; nothing is cached between subscribers.
     */
    public Observable<List<DeviceItem>> getDeviceList(long currentHomeId) {
        return Observable.create(emitter -> {
            requestDeviceList(currentHomeId, emitter);
        });
    }

    public Observable<Map<Long, List<Long>>> getDeviceRelations(long currentHomeId) {
        return Observable.create(emitter -> {
            requestDeviceRelations(currentHomeId, emitter);
        });
    }

    public Observable<List<GroupItem>> getGroupList(long currentHomeId) {
        return Observable.create(emitter -> {
            requestGroupList(currentHomeId, emitter);
        });
    }

    public Observable<List<HomeItem>> getHomeList() {
        return Observable.create(emitter -> {
            requestHomeList(emitter);
        });
    }

    public Observable<List<SceneItem>> getSceneList(long currentHomeId) {
        return Observable.create(emitter -> {
            requestSceneList(currentHomeId, emitter);
        });
    }

    public Observable<Boolean> sendDeviceCommand(long entityId, String entityType, String entityData, String data) {
        return Observable.create(emitter -> {
            requestSendDeviceCommand(entityId, entityType, entityData, data, emitter);
        });
    }

    public Observable<Boolean> triggerScene(long sceneId) {
        return Observable.create(emitter -> {
            requestTriggerScene(sceneId, emitter);
        });
    }

    /**
     * The response must be a list of maps. Ids may come as any number type.
     */
    private static void onDeviceListLoaded(Emitter emitter, Object response) {
        // 解析设备列表
        List<Map> list = (List<Map>) response;
        // A cast or null failure while parsing is caught by RxJava's lambda consumer wrapper and
        // handed to the error consumer, so it ends in onDeviceListError.
        List<DeviceItem> devices = new ArrayList<>();
        for (Map value : list) {
            long deviceId = ((Number) value.get("deviceId")).longValue();
            String name = (String) value.get("name");
            // entityType must be non-null, because the gateway check below calls equals on it.
            String entityType = (String) value.get("entityType");

            // 过滤网关设备
            if (entityType.equals("PVT_M_GW") || entityType.equals("SIG_M_GW")) continue;

            Map entityData = (Map) value.get("entityData");
            // A missing entityData, online or state falls back to offline with an empty state
            // string. A present online must be a Boolean and a present state must be a String.
            boolean status = false;
            String stateString = "";
            if (entityData != null) {
                if (entityData.get("online") != null)
                    status = (boolean) entityData.get("online");
                if (entityData.get("state") != null)
                    stateString = (String) entityData.get("state");
            }
            DeviceState state = new DeviceState(
                    status,
                    stateString,
                    entityType);

            DeviceItem device = new DeviceItem(deviceId, name, entityType, state);
            devices.add(device);
        }

        emitter.onNext(devices);
        Log.i("widget", "loadDeviceList success");
    }

    /**
     * Each error handler logs the throwable and forwards it unchanged, which terminates the
     * Observable.
     */
    private static void onDeviceListError(Emitter emitter, Throwable e) {
        e.printStackTrace();
        Log.i("widget", "loadDeviceList failed: " + e);
        emitter.onError(e);
    }

    private static void onGroupListLoaded(Emitter emitter, Object response) {
        // 解析分组列表
        List<Map> list = (List<Map>) response;
        // Unlike the device list, no entries are filtered; a missing or non-numeric groupId throws
        // and ends in onGroupListError.
        List<GroupItem> groups = new ArrayList<>();
        for (Map value : list) {
            // entityType is passed on unchecked and may be null.
            long groupId = ((Number) value.get("groupId")).longValue();
            String name = (String) value.get("name");
            String entityType = (String) value.get("entityType");

            GroupItem group = new GroupItem(groupId, name, entityType);
            groups.add(group);
        }

        emitter.onNext(groups);
        Log.i("widget", "loadGroupList success");
    }

    private static void onGroupListError(Emitter emitter, Throwable e) {
        e.printStackTrace();
        Log.i("widget", "loadGroupList failed: " + e);
        emitter.onError(e);
    }

    private static void onSceneListLoaded(Emitter emitter, Object response) {
        // 解析场景列表
        List<Map> list = (List<Map>) response;
        List<SceneItem> scenes = new ArrayList<>();
        for (Map value : list) {
            long sceneId = ((Number) value.get("sceneId")).longValue();
            String name = (String) value.get("name");
            // scenePic is passed on as the picture unchecked and may be null.
            String picture = (String) value.get("scenePic");

            SceneItem scene = new SceneItem(sceneId, name, picture);
            scenes.add(scene);
        }

        emitter.onNext(scenes);
        Log.i("widget", "loadSceneList success");
    }

    private static void onSceneListError(Emitter emitter, Throwable e) {
        e.printStackTrace();
        Log.i("widget", "loadSceneList failed: " + e);
        emitter.onError(e);
    }

    private static void onCommandDeviceSent(Emitter emitter, Object param) {
        Log.i("widget", "sendCommandForDevice succeed " + param);
        // The response must be a Boolean. False is emitted as an ordinary item, not an error, and
        // any other type throws ClassCastException inside the consumer.
        emitter.onNext((boolean) param);
    }

    private static void onCommandDeviceError(Emitter emitter, Throwable e) {
        e.printStackTrace();
        Log.i("widget", "sendCommandForDevice failed: " + e);
        emitter.onError(e);
    }

    private static void onCommandSceneSent(Emitter emitter, Object param) {
        Log.i("widget", "sendCommandForScene succeed " + param);
        // Same rule as the device command: true or false becomes the item.
        emitter.onNext((boolean) param);
    }

    private static void onCommandSceneError(Emitter emitter, Throwable e) {
        e.printStackTrace();
        Log.i("widget", "sendCommandForScene failed: " + e);
        emitter.onError(e);
    }

    /**
     * deviceCount must be an Integer and status a Boolean, or the casts throw.
     */
    private static void onHomeListLoaded(Emitter emitter, Object response) {
        Log.i("widget", "loadHome succeed " + response);
        List<Map> list = (List<Map>) response;
        List<HomeItem> homes = new ArrayList<>();
        for (Map value : list) {
            // Unboxing a missing status or deviceCount throws NullPointerException. A home with
            // status true and deviceCount 0 is skipped, as is any home with status false.
            long homeId = ((Number) value.get("homeId")).longValue();
            String name = (String) value.get("name");
            boolean status = (boolean) value.get("status");
            int deviceCount = (int) value.get("deviceCount");

            // 过滤被禁用或者无设备的家庭，只保留有设备的活跃家庭
            if (!status || deviceCount == 0) continue;

            // 默认家庭名称
            if (name.isEmpty()) {
                // An empty name takes the localized default from the app's string resources; a
                // null name has already thrown at isEmpty.
                name = App.getInstance().getString(R.string.myHome);
            }

            HomeItem home = new HomeItem(homeId, name);
            homes.add(home);
        }

        emitter.onNext(homes);
    }

    private static void onHomeListError(Emitter emitter, Throwable e) {
        e.printStackTrace();
        Log.i("widget", "loadHomeList failed: " + e);
        emitter.onError(e);
    }

    private static void onRelationsLoaded(Emitter emitter, Object response) {
        Log.i("widget", "loadDeviceRelation succeed " + response);
        // Expects an object whose group list holds entries with an id and a children list of
        // entries with ids; group 7 with children 3 and 5 maps 7 to [3, 5]. A repeated group id
        // keeps only its last children list. A missing group or children list throws and ends in
        // onRelationsError.
        Map<String, Object> map = (Map<String, Object>) response;
        Map<Long, List<Long>> relations = new HashMap<>();
        List<Map> groupList = (List<Map>) map.get("group");
        for (Map group : groupList) {
            long groupId = ((Number) group.get("id")).longValue();
            List<Map> dataList = (List<Map>) group.get("children");
            List<Long> deviceIds = new ArrayList<>();
            for (Map device : dataList) {
                deviceIds.add(((Number) device.get("id")).longValue());
            }
            relations.put(groupId, deviceIds);
        }

        emitter.onNext(relations);
    }

    private static void onRelationsError(Emitter emitter, Throwable e) {
        e.printStackTrace();
        Log.i("widget", "loadDeviceRelation failed: " + e);
        emitter.onError(e);
    }

    private static void requestDeviceList(long currentHomeId, Emitter emitter) {
        JsonObject jsonparams = new JsonObject();
        jsonparams.addProperty("homeId", currentHomeId);
        // The body is a JSON object with homeId, and observeOn moves both callbacks to the main
        // thread.
        ApiClient.request("/app/device/list", JsonRequestBody.jsonBody(jsonparams.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> onDeviceListLoaded(emitter, o), e -> onDeviceListError(emitter, e));
    }

    private static void requestDeviceRelations(long currentHomeId, Emitter emitter) {
        JsonObject jsonparams = new JsonObject();
        jsonparams.addProperty("homeId", currentHomeId);
        ApiClient.request("/app/device/relation/list", JsonRequestBody.jsonBody(jsonparams.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> onRelationsLoaded(emitter, o), e -> onRelationsError(emitter, e));
    }

    private static void requestGroupList(long currentHomeId, Emitter emitter) {
        JsonObject jsonparams = new JsonObject();
        jsonparams.addProperty("homeId", currentHomeId);
        ApiClient.request("/app/device/group/list", JsonRequestBody.jsonBody(jsonparams.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> onGroupListLoaded(emitter, o), e -> onGroupListError(emitter, e));
    }

    private static void requestHomeList(Emitter emitter) {
        // The home list is requested with an empty body rather than a JSON object.
        ApiClient.request("/app/home/list", JsonRequestBody.jsonBody(""))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> onHomeListLoaded(emitter, o), e -> onHomeListError(emitter, e));
    }

    private static void requestSceneList(long currentHomeId, Emitter emitter) {
        JsonObject jsonparams = new JsonObject();
        jsonparams.addProperty("homeId", currentHomeId);
        ApiClient.request("/app/scene/list", JsonRequestBody.jsonBody(jsonparams.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> onSceneListLoaded(emitter, o), e -> onSceneListError(emitter, e));
    }

    private static void requestTriggerScene(long sceneId, Emitter emitter) {
        JsonObject jsonparams = new JsonObject();
        jsonparams.addProperty("sceneId", sceneId);
        ApiClient.request("/app/scene/trigger", JsonRequestBody.jsonBody(jsonparams.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> onCommandSceneSent(emitter, o), e -> onCommandSceneError(emitter, e));
    }

    private static void requestSendDeviceCommand(long entityId, String entityType, String entityData, String data, Emitter emitter) {
        JsonObject jsonparams = new JsonObject();
        jsonparams.addProperty("entityId", entityId);
        jsonparams.addProperty("entityType", entityType);
        // entityData is sent under the key type, and data under the key command.
        jsonparams.addProperty("type", entityData);
        jsonparams.addProperty("command", data);
        ApiClient.request("/app/command/send", JsonRequestBody.jsonBody(jsonparams.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> onCommandDeviceSent(emitter, o), e -> onCommandDeviceError(emitter, e));
    }
}

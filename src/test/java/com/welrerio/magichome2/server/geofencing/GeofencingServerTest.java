package com.welrerio.magichome2.server.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import cloudapi.CloudApiServer;

import com.alibaba.fastjson.JSONObject;
import com.welrerio.magichome2.server.geofencing.bean.GeofenceTriggerInfo;
import com.welrerio.widget.WidgetJobsTest;

import geofence.GeofenceClient;
import geofence.GeofenceStore;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.ServiceLocator;
import standin.PlayServicesGeofencing;

/** Geofencing as the Dart side, Play services and the system start it. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingServerTest {
    static final String TWO_HOMES = "[{\"homeId\":11,\"phoneId\":\"p-1\",\"lat\":52.52,\"lon\":13.405,\"radius\":150},"
            + "{\"homeId\":12,\"phoneId\":\"p-1\",\"lat\":48.137,\"lon\":11.575,\"radius\":200}]";
    Context context;
    PlayServicesGeofencing playServices;
    FlutterEngine engine;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        playServices = new PlayServicesGeofencing(context);
        GeofenceClient.locationService = playServices;
        engine = new FlutterEngine(context);
        ServiceLocator.register(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get(), engine);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the private-mesh manager's service
    }

    @After
    public void tearDown() {
        GeofenceClient.locationService = null;
    }

    /** Sends updateGeofencing as the Dart side would and returns the reply's result. */
    Map<String, Object> update(String infos) throws Exception {
        Map<Object, Object> params = new HashMap<>();
        params.put("geofencingInfos", infos);
        params.put("phoneId", "p-1");
        Map<String, Object> request = new HashMap<>();
        request.put("params", params);
        AtomicReference<Object> reply = new AtomicReference<>();
        new BasicMessageChannel<Object>(engine.getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.GeofencingHostApi.updateGeofencing", new StandardMessageCodec()).send(request, reply::set);
        WidgetJobsTest.waitUntil(() -> reply.get() != null);
        return (Map<String, Object>) ((Map<String, Object>) reply.get()).get("result");
    }

    @Test
    public void updateRegistersAndStoresTheHomesFencesAndAnEmptyListClearsThem() throws Exception {
        assertEquals(0L, ((Number) update(TWO_HOMES).get("code")).longValue());
        assertEquals(Arrays.asList("11", "12"), playServices.registeredIds());
        assertEquals(2, GeofenceStore.getGeofencingInfos(context).size());
        assertEquals("p-1", GeofenceStore.getPhoneId(context));
        // While fences are set, the location foreground service runs.
        assertEquals(ZGGeofenceForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        assertEquals(0L, ((Number) update("[]").get("code")).longValue());
        assertTrue(playServices.registeredIds().isEmpty());
        assertTrue(GeofenceStore.getGeofencingInfos(context).isEmpty());
    }

    @Test
    public void bootReAddsTheStoredFences() throws Exception {
        update(TWO_HOMES);
        // A reboot drops every registered fence.
        playServices.removeGeofences(playServices.registeredIds());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        WidgetJobsTest.waitUntil(() -> playServices.registeredIds().size() == 2);
        assertEquals(Arrays.asList("11", "12"), playServices.registeredIds());
    }

    @Test
    public void enteringAFenceRecordsItAndUploadsTheLocation() throws Exception {
        CloudApiServer cloud = new CloudApiServer("tok-1");
        cloud.start();
        try {
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                    .putString("flutter.data_provide_user_info_cache",
                            "{\"token\":\"tok-1\",\"data\":{\"webApi\":\"" + cloud.baseUrl() + "\"}}").commit();
            update(TWO_HOMES);
            playServices.moveTo(52.5201, 13.4051);
            WidgetJobsTest.waitUntil(() -> cloud.received("/app/smart/location"));
            JSONObject upload = cloud.bodies.get(cloud.paths.indexOf("/app/smart/location"));
            assertEquals("p-1", upload.getString("tokenId"));
            assertEquals(52.5201, upload.getDoubleValue("lat"), 1e-9);
            assertEquals(13.4051, upload.getDoubleValue("lon"), 1e-9);
            List<GeofenceTriggerInfo> triggers = GeofenceStore.getTriggerInfos(context);
            assertEquals(1, triggers.size());
            assertTrue(triggers.get(0).isSuccess);
            assertEquals(1, triggers.get(0).type);
        } finally {
            cloud.stop();
        }
    }
}

/*
 * Checks geofencing as the Dart side, Play services and the system drive it. updateGeofencing
 * sends a JSON list of homes together with a phone id. The fences are then read back from
 * PlayServicesGeofencing and GeofenceStore, along with the foreground service that was started.
 * Other tests re-add stored fences on a boot broadcast, and move the location into a fence to
 * check the trigger record and the upload to a local CloudApiServer.
 */
package com.welrerio.magichome2.server.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import cloudapi.CloudApiServer;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.location.LocationServices;
import com.welrerio.magichome2.DartSide;
import com.welrerio.magichome2.server.geofencing.bean.GeofenceTriggerInfo;

import geofence.GeofenceStore;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlayServicesGeofencing;

/** Geofencing as the Dart side, Play services and the system start it. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingServerTest {
    /**
     * Two homes with different centres and radii; their homeIds 11 and 12 become the fence ids
     * "11" and "12".
     */
    static final String TWO_HOMES = "[{\"homeId\":11,\"phoneId\":\"p-1\",\"lat\":52.52,\"lon\":13.405,\"radius\":150},"
            + "{\"homeId\":12,\"phoneId\":\"p-1\",\"lat\":48.137,\"lon\":11.575,\"radius\":200}]";
    Context context;
    PlayServicesGeofencing playServices;
    BinaryMessenger dart;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // In this test environment the geofencing client is a PlayServicesGeofencing, which lets
        // the test read and change the registered fences.
        playServices = (PlayServicesGeofencing) LocationServices.getGeofencingClient(context);
        dart = DartSide.startApp();
        // The service list is emptied here so that getNextStartedService returns the geofence
        // service the update starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the private-mesh manager's service
    }

    /** Sends updateGeofencing as the Dart side would and returns the reply's code. */
    long update(String infos) {
        return DartSide.code(DartSide.call(dart, "GeofencingHostApi.updateGeofencing", DartSide.params("geofencingInfos", infos, "phoneId", "p-1")));
    }

    @Test
    public void updateRegistersAndStoresTheHomesFencesAndAnEmptyListClearsThem() throws Exception {
        assertEquals(0, update(TWO_HOMES));
        assertEquals(Arrays.asList("11", "12"), playServices.registeredIds());
        assertEquals(2, GeofenceStore.getGeofencingInfos(context).size());
        assertEquals("p-1", GeofenceStore.getPhoneId(context));
        // While fences are set, the location foreground service runs.
        assertEquals(ZGGeofenceForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // An empty list removes every registered fence and also empties the store.
        assertEquals(0, update("[]"));
        assertTrue(playServices.registeredIds().isEmpty());
        assertTrue(GeofenceStore.getGeofencingInfos(context).isEmpty());
    }

    @Test
    public void bootReAddsTheStoredFences() throws Exception {
        update(TWO_HOMES);
        // A reboot drops every registered fence.
        playServices.removeGeofences(playServices.registeredIds());
        // The broadcast is limited to this package. Fences are re-added asynchronously, so the
        // test polls until two are registered.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        DartSide.waitFor(() -> playServices.registeredIds().size() == 2);
        assertEquals(Arrays.asList("11", "12"), playServices.registeredIds());
    }

    @Test
    public void enteringAFenceRecordsItAndUploadsTheLocation() throws Exception {
        CloudApiServer cloud = new CloudApiServer("tok-1");
        cloud.start();
        try {
            // Stores a user cache with the token and a webApi pointing at the local server;
            // commit() writes it before update runs.
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                    .putString("flutter.data_provide_user_info_cache",
                            "{\"token\":\"tok-1\",\"data\":{\"webApi\":\"" + cloud.baseUrl() + "\"}}").commit();
            update(TWO_HOMES);
            // The point is 0.0001° of latitude, about 11 m, from home 11's centre, well inside its
            // 150 m radius.
            playServices.moveTo(52.5201, 13.4051);
            DartSide.waitFor(() -> cloud.received("/app/smart/location"));
            // Takes the body of the first request sent to the location path.
            JSONObject upload = cloud.bodies.get(cloud.paths.indexOf("/app/smart/location"));
            // The upload carries the phone id "p-1" as its tokenId.
            assertEquals("p-1", upload.getString("tokenId"));
            assertEquals(52.5201, upload.getDoubleValue("lat"), 1e-9);
            assertEquals(13.4051, upload.getDoubleValue("lon"), 1e-9);
            List<GeofenceTriggerInfo> triggers = GeofenceStore.getTriggerInfos(context);
            assertEquals(1, triggers.size());
            assertTrue(triggers.get(0).isSuccess);
            assertEquals(1, triggers.get(0).type);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            cloud.stop();
        }
    }
}

package com.welrerio.magichome2.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.briturn.light.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.util.SettingsStore;
import standin.GeocoderServer;

/**
 * The map picker opens at the position it is given, moves to the phone's location on the locate button, names the
 * new centre from the geocoder (the stand-in, through the geocoder_url setting) and returns it as positionInfo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapBoxActivityTest {
    @Test
    public void theLocatedCentreComesBackNamedByTheGeocoder() throws Exception {
        GeocoderServer geocoder = new GeocoderServer();
        SettingsStore.getInstance().putString("geocoder_url", geocoder.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2401);
        here.setLongitude(121.4901);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The extra FlutterNativeCommonServer.jumpNativePage gives: the Dart side's params as positionInfo.
        HashMap<String, Object> given = new HashMap<>();
        given.put("name", "Home");
        given.put("lat", 39.9);
        given.put("lon", 116.4);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapBoxActivity.class).putExtra("positionInfo", given);

        MapBoxActivity picker = Robolectric.buildActivity(MapBoxActivity.class, intent).setup().get();
        EditText address = picker.findViewById(R.id.et_address);
        idleUntil(() -> "Home".contentEquals(address.getText()));
        picker.findViewById(R.id.fa_location).performClick();
        idleUntil(() -> "The Bund".contentEquals(address.getText()));
        LedIdentificationActivityTest.savePng(picker.getWindow().getDecorView(), "map-picker.png");
        picker.findViewById(R.id.tv_save).performClick();
        geocoder.stop();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Map<?, ?> position = (Map<?, ?>) shadowOf(picker).getResultIntent().getSerializableExtra("positionInfo");
        assertEquals("The Bund", position.get("name"));
        assertEquals(31.2401, (Double) position.get("lat"), 1e-9);
        assertEquals(121.4901, (Double) position.get("lon"), 1e-9);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}

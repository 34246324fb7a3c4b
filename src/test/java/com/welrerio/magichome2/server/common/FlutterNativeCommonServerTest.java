/*
 * These tests start the main Flutter activity under Robolectric and talk to its engine's binary
 * messenger the way the Dart side would. They send StandardMessageCodec maps on the
 * NativeCommonHostApi pigeon channels, and every answer arrives as a map whose "result" entry
 * holds "code", "data" and sometimes "msg". A fresh activity is built before each test and
 * finished after it. Preferences and the saved language are kept by the application, so they
 * outlive the activity. The map picker tests are a chain: jumpNativePage starts MapBoxActivity for
 * a result, the test drives the picker, and the pending reply only arrives once that result is
 * handed back to the main activity.
 */
package com.welrerio.magichome2.server.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.briturn.light.R;
import com.google.gson.Gson;
import com.welrerio.magichome2.flutter.LedIdentificationActivityTest;
import com.welrerio.magichome2.flutter.MapBoxActivity;
import com.welrerio.wifi.MagicHome2FlutterActivity;
import com.welrerio.wifi.PolicyCheckActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.util.SettingsStore;
import app.util.LanguageHelper;
import standin.GeocoderServer;

/** The Dart side calls the native common API that the main screen registered (PluginManager). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlutterNativeCommonServerTest {
    /**
     * The main activity under test. Its Flutter engine carries the registered host handlers, and
     * it is rebuilt for every test.
     */
    private MagicHome2FlutterActivity main;

    @Before
    public void startMainScreen() {
        // setup() runs create, start and resume, so the handlers are registered before any message
        // is sent.
        main = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup().get();
    }

    @After
    public void stopMainScreen() {
        main.finish();
    }

    @Test
    public void preferencesAreSetAndReadAndAnUnknownActionGetsTheError() {
        // The setter's data is itself a JSON string holding storageKey and data, while the getter
        // takes the bare key as its data. The code is compared with 0L because the answer decodes
        // as a Long.
        assertEquals(0L, result(call("callNativeForResult", request("setSharePreferencesString", "{\"storageKey\":\"flutter.k\",\"data\":\"v1\"}"))).get("code"));
        Map<String, Object> read = result(call("callNativeForResult", request("getSharePreferencesString", "flutter.k")));
        assertEquals(0L, read.get("code"));
        assertEquals("v1", read.get("data"));

        // An action the handler does not know still gets an answer: code -1 and a msg made by
        // joining the text to the action name with no space between them.
        Map<String, Object> unknown = result(call("callNativeForResult", request("openDoor", "")));
        assertEquals(-1L, unknown.get("code"));
        assertEquals("Not implement actionopenDoor", unknown.get("msg"));
    }

    @Test
    public void getTempDirPathAnswersTheCacheDirectory() {
        // initApp on the magichome/init method channel is sent first, as the app does at start,
        // and only then is getTempDirPath asked for.
        new MethodChannel(main.getFlutterEngine().getDartExecutor().getDartMessenger(), "magichome/init").invokeMethod("initApp", null);
        Map<String, Object> reply = result(call("callNativeForResult", request("getTempDirPath", "")));
        assertEquals(0L, reply.get("code"));
        assertEquals(main.getCacheDir().getAbsolutePath(), reply.get("data"));
        // The answer must name a directory that actually exists, not just match the path string.
        assertTrue(new File((String) reply.get("data")).isDirectory());
    }

    @Test
    public void changeLanguageRestartsAtTheConsentScreenInThatLanguage() {
        // getTempDirPath, sent without an answer, changes nothing.
        assertTrue(call("callNative", request("getTempDirPath", "")).containsKey("result"));
        // callNative answers with a result map but must start nothing. Checking here that no
        // activity was started means the next started activity below can only come from
        // changeLanguage.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        call("callNative", request("changeLanguage", "{\"code\":\"fr\"}"));

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PolicyCheckActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK together, so the old task is dropped
        // and the consent screen starts alone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals("fr", LanguageHelper.getSavedLanguage(main));
        // A newly built main activity must come up with "fr" as its first locale, which shows the
        // choice outlives the restart.
        MagicHome2FlutterActivity restarted = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup().get();
        assertEquals("fr", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theMapPickerAnswersWithTheGeocodedCentre() throws Exception {
        // A local geocoder server whose URL is stored under geocoder_url, so the picker's address
        // lookups go to it.
        GeocoderServer geocoder = new GeocoderServer();
        SettingsStore.getInstance().putString("geocoder_url", geocoder.url());
        // Granting the location permissions, enabling GPS and setting a last known fix lets the
        // location button get a position without waiting for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2401);
        here.setLongitude(121.4901);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The starting name and coordinates go under "params". The picker first shows "Home", and
        // the answer later replaces 39.9/116.4 with the fix.
        Map<String, Object> params = new HashMap<>();
        params.put("name", "Home");
        params.put("lat", 39.9);
        params.put("lon", 116.4);
        Map<String, Object> jump = new HashMap<>();
        jump.put("params", params);
        // A one-slot array keeps the asynchronous answer. The send callback only runs after the
        // picker's result has been handed back.
        Object[] reply = new Object[1];
        channel("jumpNativePage").send(jump, r -> reply[0] = r);

        // jumpNativePage starts the picker for a result. The same intent is used to build the
        // picker and to return its result.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        MapBoxActivity picker = Robolectric.buildActivity(MapBoxActivity.class, pick).setup().get();
        EditText address = picker.findViewById(R.id.et_address);
        // The address field is filled asynchronously, so the test polls for it instead of
        // asserting at once.
        idleUntil(() -> "Home".contentEquals(address.getText()));
        picker.findViewById(R.id.fa_location).performClick();
        // After the location button is pressed, the address changes to the name the geocoder
        // returns for the last known fix.
        idleUntil(() -> "The Bund".contentEquals(address.getText()));
        // This screenshot needs the class's NATIVE graphics mode to render the real view tree.
        LedIdentificationActivityTest.savePng(picker.getWindow().getDecorView(), "map-picker.png");
        picker.findViewById(R.id.tv_save).performClick();
        // Robolectric does not route the picker's result on its own. receiveResult passes the
        // picker's code and intent to the main activity, which then answers the pending
        // jumpNativePage reply.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        geocoder.stop();

        // The data is a JSON string. Gson parses its numbers as Double, which is why the
        // coordinates are cast and compared with a tolerance.
        Map<String, Object> position = new Gson().fromJson((String) result((Map<String, Object>) reply[0]).get("data"), Map.class);
        assertEquals("The Bund", position.get("name"));
        assertEquals(31.2401, (Double) position.get("lat"), 1e-9);
        assertEquals(121.4901, (Double) position.get("lon"), 1e-9);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void backingOutOfTheMapPickerAnswersAndStopsLocating() throws Exception {
        // No last known location is set here, so the picker has to subscribe for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Object[] reply = new Object[1];
        channel("jumpNativePage").send(new HashMap<>(), r -> reply[0] = r);

        // No fix is known yet: the picker waits for the first one, and the user backs out.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<MapBoxActivity> picker = Robolectric.buildActivity(MapBoxActivity.class, pick).setup();
        // The test waits until the picker has registered a listener, so that backing out has
        // something to cancel.
        idleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        picker.get().findViewById(R.id.ib_back).performClick();
        // The picker is taken through back and then destroy before its result is delivered, so its
        // listener must already be gone.
        picker.pause().stop().destroy();
        shadowOf(main).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());

        // Backing out answers code -1, and no location listener may remain after the picker is
        // destroyed.
        assertEquals(-1L, result((Map<String, Object>) reply[0]).get("code"));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Runs up to 100 rounds. Each round advances the main looper by 100 ms of fake time and sleeps
     * 20 ms of real time for background threads, so it allows about 10 s of looper time and 2 s of
     * wall time before the final assert fails.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds the request shape the common API expects: an action name plus a data string, which
     * may itself be JSON.
     */
    private static Map<String, Object> request(String action, String data) {
        Map<String, Object> request = new HashMap<>();
        request.put("action", action);
        request.put("data", data);
        return request;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> reply) {
        return (Map<String, Object>) reply.get("result");
    }

    /**
     * Every host method has its own channel, named with the pigeon prefix followed by the method
     * name.
     */
    private BasicMessageChannel<Object> channel(String method) {
        return new BasicMessageChannel<>(main.getFlutterEngine().getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.NativeCommonHostApi." + method, new StandardMessageCodec());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Object message) {
        Object[] reply = new Object[1];
        channel(method).send(message, r -> reply[0] = r);
        return (Map<String, Object>) reply[0];
    }
}

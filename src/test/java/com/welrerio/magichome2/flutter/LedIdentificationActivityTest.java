/*
 * Each test builds its own main Flutter activity and talks to its engine's messenger. The test
 * stubs the Dart handler for ledIdentificationServer.send_command and records or fails the
 * commands the screen sends. open() sends jumpNativePage and builds the screen from the intent
 * main started for a result. The test then hands the screen's result back to main, and only then
 * does the pending jumpNativePage reply land in reply[0]. idle() moves the main looper's fake
 * clock forward and also gives the server and camera threads real time to run.
 */
package com.welrerio.magichome2.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import com.briturn.light.R;
import com.google.gson.Gson;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import app.util.CameraCapture;
import standin.LedDetectServer;

/**
 * jumpNativePage "LedIdentify" from the main screen opens LED identification against the LED-detect stand-in: Start
 * announces the run to the Dart side, takes a session from the server that serverAddress names, has the Dart side light each point, uploads each photo and returns the
 * detected points as mappingInfo, which jumpNativePage answers with. Robolectric's camera shadows open the camera but deliver no frames, so each photo
 * (the lit LED on a dark scene) is handed to the screen's capture callback, where CameraX would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LedIdentificationActivityTest {
    /**
     * Created in open() and stopped by each test before its assertions.
     */
    private LedDetectServer server;
    /**
     * A field initializer, so JUnit's new instance per test gives each test a fresh main activity
     * and engine.
     */
    private final MagicHome2FlutterActivity main = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup().get();
    private final BinaryMessenger dart = main.getFlutterEngine().getDartExecutor().getDartMessenger();
    /**
     * Filled by the jumpNativePage callback, which fires only after main receives the screen's
     * result.
     */
    private final Object[] reply = new Object[1];
    /**
     * Kept so receiveResult can be matched to the request that main started.
     */
    private Intent intent;

    /** jumpNativePage "LedIdentify" for three points on the LED-detect server, from the main screen: the screen, its camera open. */
    private LedIdentificationActivity open() throws Exception {
        // The camera must be registered before the screen is created, or it has none to open.
        backCamera();
        server = new LedDetectServer();
        Map<String, Object> params = new HashMap<>();
        params.put("page", "LedIdentify");
        params.put("pointCount", 3);
        // serverAddress is a JSON object string keyed "Def". The first test checks that this URL
        // reaches the Dart side as data.server.
        params.put("serverAddress", "{\"Def\":\"" + server.url() + "\"}");
        Map<String, Object> jump = new HashMap<>();
        jump.put("params", params);
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.NativeCommonHostApi.jumpNativePage", new StandardMessageCodec())
                .send(jump, r -> reply[0] = r);
        // jumpNativePage does not build the screen itself; it starts it for a result from main,
        // and the test builds the screen from that intent.
        intent = shadowOf(main).getNextStartedActivityForResult().intent;
        LedIdentificationActivity screen = Robolectric.buildActivity(LedIdentificationActivity.class, intent).setup().get();
        // Ten ticks give 1 second of looper time and 0.5 seconds of real time for the camera to
        // open.
        idle(10);
        return screen;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void threePointsAreLitPhotographedAndMapped() throws Exception {
        // Records commands in arrival order; the assertions index into it by position.
        List<Map<String, Object>> commands = new ArrayList<>();
        new BasicMessageChannel<>(dart, "ledIdentificationServer.send_command", new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    commands.add((Map<String, Object>) message);
                    Map<String, Object> lit = new HashMap<>();
                    // Each light command is answered with result true, meaning the point was lit.
                    lit.put("result", true);
                    reply.reply(lit);
                });
        LedIdentificationActivity screen = open();

        screen.findViewById(R.id.button_start).performClick();
        // Waits up to 50 ticks for both recordingStartIdentify and the first onSendMapping before
        // any photo is delivered.
        for (int i = 0; i < 50 && commands.size() < 2; i++) {
            idle(1);
        }
        // Reached by reflection because the screen has no accessor; renaming the field breaks this
        // test.
        Field camera = LedIdentificationActivity.class.getDeclaredField("cameraCapture");
        camera.setAccessible(true);
        // Each spot spans pixels x to x+3, so its centre is x+1.5: 7.5, 34.5 and 58.5.
        int[] ledX = {6, 33, 57};
        for (int point = 0; point < 3; point++) {
            ((CameraCapture) camera.get(screen)).onImageCaptured(photo(ledX[point]), point, 64, 48);
            idle(10);
        }
        // ll_last becoming visible shows that all three points were detected.
        for (int i = 0; i < 50 && screen.findViewById(R.id.ll_last).getVisibility() != View.VISIBLE; i++) {
            idle(1);
        }
        // Writes a screenshot to target/ for inspection; nothing asserts on it.
        savePng(screen.getWindow().getDecorView(), "led-identification.png");
        screen.findViewById(R.id.button_save).performClick();
        // Passes the screen's result to main, which completes the pending jumpNativePage reply.
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        server.stop();

        assertEquals("recordingStartIdentify", commands.get(0).get("method"));
        assertEquals(server.url(), ((Map<String, Object>) commands.get(0).get("data")).get("server"));
        assertEquals("onSendMapping", commands.get(1).get("method"));
        // One colour per point, for the three points requested by pointCount.
        assertEquals("[[255,0,0],[0,255,0],[0,0,255]]", commands.get(1).get("signalColors"));
        // The third command lights index 1, the second point, after the first photo is taken.
        assertEquals(1, commands.get(2).get("index"));
        Map<String, Object> result = (Map<String, Object>) ((Map<String, Object>) reply[0]).get("result");
        // data is a JSON string; Gson reads its numbers as Double, hence the casts below.
        Map<String, Object> mapping = new Gson().fromJson((String) result.get("data"), Map.class);
        List<Map<String, Object>> points = (List<Map<String, Object>>) mapping.get("points");
        assertEquals(3, points.size());
        // The lit LED's box centre, x 7.5, 34.5 and 58.5 and y 21.5, over the photo's width 64 and height 48.
        assertEquals(7.5 / 64, (Double) points.get(0).get("rx"), 0.03);
        assertEquals(34.5 / 64, (Double) points.get(1).get("rx"), 0.03);
        assertEquals(58.5 / 64, (Double) points.get(2).get("rx"), 0.03);
        assertEquals(21.5 / 48, (Double) points.get(2).get("ry"), 0.03);
    }

    /** The Dart side fails to light the first point: the error is shown, and confirming it closes the screen, answering jumpNativePage. */
    @Test
    public void aFailedLightCommandShowsTheErrorAndCloses() throws Exception {
        // Only onSendMapping fails; every other command returns without calling reply.
        new BasicMessageChannel<>(dart, "ledIdentificationServer.send_command", new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    if ("onSendMapping".equals(((Map<?, ?>) message).get("method"))) throw new IllegalStateException("light unreachable");
                });
        LedIdentificationActivity screen = open();

        screen.findViewById(R.id.button_start).performClick();
        // Waits up to 50 ticks for the error dialog to appear.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            idle(1);
        }
        server.stop();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.str_identify_error), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Confirming with the negative button should close the screen.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Compared as 0L: an Integer 0 would not equal a Long 0.
        assertEquals(0L, ((Map<?, ?>) ((Map<?, ?>) reply[0]).get("result")).get("code"));
    }

    /** A dark 64x48 scene with one lit LED, a 4x4 spot at x, y 20. */
    private static byte[] photo(int x) {
        // The size matches the 64 by 48 passed to onImageCaptured.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A dark grey ground, so that only the white spot is bright.
        bitmap.eraseColor(Color.DKGRAY);
        Paint led = new Paint();
        led.setColor(Color.WHITE);
        // drawRect's right and bottom edges are exclusive, so the spot covers pixels x to x+3 and
        // rows 20 to 23.
        new Canvas(bitmap).drawRect(x, 20, x + 4, 24, led);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The capture callback takes encoded bytes, so the bitmap is compressed to JPEG at quality
        // 95.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    private static void idle(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            // idleFor runs main-looper tasks due within 100 ms of fake time; the real sleep lets
            // background threads move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Under the class's native graphics mode, drawing the view yields real pixels for the PNG.
     */
    public static void savePng(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ if it is missing; the result of mkdirs is not checked.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The phone's back camera, through Robolectric's camera shadows. */
    private static void backCamera() {
        // Granting the camera permission up front keeps the screen from asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // Two sizes per format give the camera library outputs to choose from.
        for (int halFormat : new int[]{0x21, 0x22, 0x23}) { // BLOB (JPEG), implementation-defined, YUV
            sizes.addOutputSize(halFormat, new Size(640, 480)).addOutputSize(halFormat, new Size(320, 240));
        }
        // The map must be set before the camera is added, so the characteristics are complete when
        // the screen queries them.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        ((ShadowCameraManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))).addCamera("0", characteristics);
    }
}

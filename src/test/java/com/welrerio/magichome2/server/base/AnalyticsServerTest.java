/*
 * Checks that an uncaught exception is saved as one file under files/crash while the process exit
 * is refused. The Dart-side reportCrashInfo call then sends that crash to a local tracking
 * collector as a nativeCrash event and deletes the file.
 */
package com.welrerio.magichome2.server.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.magichome2.DartSide;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.security.Permission;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackingCollector;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServerTest {
    /** A crash leaves its stack in files/crash; "reportCrashInfo" sends it to the tracking collector and deletes it. */
    @Test
    public void crashIsSavedThenReportedAsNativeCrash() throws Exception {
        // Saved before the app starts, so that the handler installed during the test can be
        // replaced again in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        BinaryMessenger dart = DartSide.startApp();
        File crashDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash");
        // The handler ends the process after saving; the test's JVM is kept by refusing the exit.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so that only the exit is refused.
            public void checkPermission(Permission perm) {}
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The exception is uncaught, so the default handler saves it before the exit is
            // refused.
            Thread crashing = new Thread(() -> { throw new IllegalStateException("lamp table corrupt"); });
            crashing.start();
            // join() waits until the handler has finished writing.
            crashing.join();
        } finally {
            // Restores the JVM state even if the crash run throws.
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(1, crashDir.listFiles().length);

        try (TrackingCollector collector = new TrackingCollector()) {
            // Points reporting at the local collector before the crash report is requested.
            new MethodChannel(dart, "welvinix").invokeMethod("setServiceURL", Collections.singletonList(collector.url()));
            new MethodChannel(dart, "magichome/AnalyticsServer").invokeMethod("reportCrashInfo", null);
            JSONObject event = null;
            // Polls up to 100 times, 50 ms apart, for about 5 seconds in all, running main-looper
            // tasks each time.
            for (int i = 0; i < 100 && event == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                event = collector.poll();
            }
            assertEquals("nativeCrash", event.getString("event"));
            assertTrue(event.getJSONObject("properties").getString("fail_reason").contains("lamp table corrupt"));
            // The crash file is deleted once it has been reported.
            assertEquals(0, crashDir.listFiles().length);
        }
    }
}

/*
 * Checks that the manifest's application, which Robolectric creates before the test, has run its
 * startup: it registers itself in ContextHolder, initializes the SDK and binds App's handler to
 * the main looper. It also checks that App.scale multiplies by display density, so with density
 * 1.5, scale(2) is 3.
 */
package com.welrerio.wifi.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.welrerio.MagicHome2Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.SdkInitializer;
import startup.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void manifestApplicationStartsTheApp() {
        App app = (MagicHome2Application) RuntimeEnvironment.getApplication();
        assertSame(app, ContextHolder.get());
        assertTrue(SdkInitializer.initialized);
        assertSame(Looper.getMainLooper(), App.getHandler().getLooper());
        assertEquals(app.getResources().getDisplayMetrics().density * 2, App.scale(2), 0.001);
    }
}

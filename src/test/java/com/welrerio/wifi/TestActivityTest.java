/*
 * Checks that the first control in TestActivity's layout opens the Flutter activity on a
 * bind-finish route that carries a fixed id.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void jumpButtonOpensTheBindFinishPage() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The layout's root is the content frame's first child, and the root's own first child is
        // the control tapped next.
        ViewGroup content = test.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        Intent page = shadowOf(test).getNextStartedActivity();
        assertEquals(MagicHome2FlutterActivity.class.getName(), page.getComponent().getClassName());
        String route = page.getStringExtra("route");
        // The route is passed as the failure message, so a mismatch prints the route that was
        // actually sent.
        assertTrue(route, route.contains("apBindFinish") && route.contains("1491589276989865985"));
    }
}

/*
 * Tests the launcher's consent screen under Robolectric. A shared helper opens the screen from the
 * package's launch intent, can rotate it, and then taps one of the dialog's buttons. Each test
 * then checks which activity was started, whether the screen is finishing and what the
 * "flutter.needShowPolicy" preference holds.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.briturn.light.R;

import device.util.BindResponses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PolicyCheckActivityTest {

    /** Opens the launcher's screen, rotates the phone first if asked, then taps the dialog's button. */
    private PolicyCheckActivity launchAndChoose(int button, boolean rotate) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry is not the consent screen, so the rest of
        // the test exercises the screen a real launch opens.
        assertEquals(PolicyCheckActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<PolicyCheckActivity> screen = Robolectric.buildActivity(PolicyCheckActivity.class, launch).setup();
        if (rotate) {
            // Copies the current configuration so that only the orientation differs.
            // configurationChange may recreate the activity, which is why screen.get() is read
            // again afterwards rather than kept.
            Configuration landscape = new Configuration(screen.get().getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            screen.configurationChange(landscape);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.get().isFinishing());
            // With a default of true, this passes when the key is absent or true, so it only
            // proves that rotating stored no "false" answer.
            assertTrue(BindResponses.flutterPreferences(app).getBoolean("flutter.needShowPolicy", true));
        }
        // Takes the dialog shown last, which after a rotation is the one the screen shows now. The
        // idle then runs the work the click posted to the main thread.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read after the click so the caller gets the activity instance that handled the tap, even
        // if rotation replaced the first one.
        return screen.get();
    }

    @Test
    public void agreeOpensTheMainScreen() {
        PolicyCheckActivity consent = launchAndChoose(R.id.policy_agree, false);
        Intent next = shadowOf(consent).getNextStartedActivity();
        assertEquals(MagicHome2FlutterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(consent.isFinishing());
        // Read with a default of true, so this check passes only if agreeing stored false.
        assertFalse(BindResponses.flutterPreferences(consent).getBoolean("flutter.needShowPolicy", true));
    }

    /** Rotating the phone while the dialog shows is no choice: the screen stays, and the agree tap after it opens the main screen. */
    @Test
    public void agreeAfterRotationOpensTheMainScreen() {
        PolicyCheckActivity consent = launchAndChoose(R.id.policy_agree, true);
        Intent next = shadowOf(consent).getNextStartedActivity();
        assertEquals(MagicHome2FlutterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void disagreeClosesTheApp() {
        PolicyCheckActivity consent = launchAndChoose(R.id.policy_disagree, false);
        assertNull(shadowOf(consent).getNextStartedActivity());
        assertTrue(consent.isFinishing());
        // Read with a default of false here, so this check passes only if true was stored, not
        // merely left unset.
        assertTrue(BindResponses.flutterPreferences(consent).getBoolean("flutter.needShowPolicy", false));
    }
}

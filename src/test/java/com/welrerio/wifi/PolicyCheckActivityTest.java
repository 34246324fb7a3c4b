package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briturn.light.R;

import device.util.BindResponses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PolicyCheckActivityTest {

    private PolicyCheckActivity launchAndChoose(int button) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PolicyCheckActivity.class.getName(), launch.getComponent().getClassName());
        PolicyCheckActivity consent = Robolectric.buildActivity(PolicyCheckActivity.class, launch).setup().get();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return consent;
    }

    @Test
    public void agreeOpensTheMainScreen() {
        PolicyCheckActivity consent = launchAndChoose(R.id.policy_agree);
        Intent next = shadowOf(consent).getNextStartedActivity();
        assertEquals(MagicHome2FlutterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(consent.isFinishing());
        assertFalse(BindResponses.flutterPreferences(consent).getBoolean("flutter.needShowPolicy", true));
    }

    @Test
    public void disagreeClosesTheApp() {
        PolicyCheckActivity consent = launchAndChoose(R.id.policy_disagree);
        assertNull(shadowOf(consent).getNextStartedActivity());
        assertTrue(consent.isFinishing());
        assertTrue(BindResponses.flutterPreferences(consent).getBoolean("flutter.needShowPolicy", false));
    }
}

package com.welrerio.magichome2.flutter;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleLinkActivityTest {

    @Test
    public void onlyTheGoogleAppMayStartIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleLinkActivity.class).putExtra("CLIENT_ID", "c");
        assertTrue(Robolectric.buildActivity(GoogleLinkActivity.class, intent).setup().get().isFinishing());
    }
}

/*
 * Covers two ways Google account linking ends without linking. GoogleLinkActivity started from the
 * app's own context finishes at once. The Dart-side goToBindGoogleLink call on a phone without
 * Google Home gets exactly one reply, and that reply carries an error.
 */
package com.welrerio.magichome2.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welrerio.magichome2.DartSide;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleLinkActivityTest {

    @Test
    public void onlyTheGoogleAppMayStartIt() {
        // An explicit intent from the app's own context has no Google app as its caller, even
        // though a CLIENT_ID extra is present.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleLinkActivity.class).putExtra("CLIENT_ID", "c");
        assertTrue(Robolectric.buildActivity(GoogleLinkActivity.class, intent).setup().get().isFinishing());
    }

    /** The main screen's Google Home link, on a phone without the Google Home app, is answered once, with the failure. */
    @Test
    public void googleHomeLinkWithoutTheAppAnswersOnceWithTheError() {
        BinaryMessenger dart = DartSide.startApp();
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, as on a phone without the Google Home app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Object> replies = new ArrayList<>();
        // The channel name is the pigeon host method. Its message is a map whose params entry
        // holds the agent_id.
        new BasicMessageChannel<Object>(dart, "dev.flutter.pigeon.ThirdPartyServerHostApi.goToBindGoogleLink", new StandardMessageCodec())
                .send(DartSide.params("params", DartSide.params("agent_id", "light-agent")), replies::add);
        // A second answer, such as a success after the error, would make the size 2.
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).toString(), ((Map<?, ?>) replies.get(0)).containsKey("error"));
    }
}

package com.welrerio.magichome2.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleLinkActivityTest {

    private static GoogleLinkActivity linkScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleLinkActivity.class).putExtra("CLIENT_ID", "c");
        return Robolectric.buildActivity(GoogleLinkActivity.class, intent).setup().get();
    }

    private static void sendFromDart(GoogleLinkActivity screen, String method, Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>();
        request.put("params", params);
        new BasicMessageChannel<>(screen.getFlutterEngine().getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.ThirdPartyServerHostApi." + method, new StandardMessageCodec()).send(request);
    }

    @Test
    public void onlyTheGoogleAppMayStartIt() {
        assertTrue(linkScreen().isFinishing());
    }

    @Test
    public void authCodeFromDartIsTheResult() {
        GoogleLinkActivity screen = linkScreen();
        Map<String, Object> params = new HashMap<>();
        params.put("code", "auth-code-1");
        sendFromDart(screen, "onGoogleAuthHandler", params);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("auth-code-1", shadowOf(screen).getResultIntent().getStringExtra("AUTHORIZATION_CODE"));
    }

    @Test
    public void errorFromDartIsTheResult() {
        GoogleLinkActivity screen = linkScreen();
        Map<String, Object> params = new HashMap<>();
        params.put("errorType", "1");
        params.put("errorCode", "13");
        params.put("errorDescription", "user declined");
        sendFromDart(screen, "onGoogleErrorHandler", params);
        assertEquals(-2, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(13, result.getIntExtra("ERROR_CODE", 0));
        assertEquals("user declined", result.getStringExtra("ERROR_DESCRIPTION"));
    }

    @Test
    public void bindGoogleLinkOpensGoogleHome() {
        GoogleLinkActivity screen = linkScreen();
        Map<String, Object> params = new HashMap<>();
        params.put("agent_id", "agent-7");
        sendFromDart(screen, "goToBindGoogleLink", params);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.android.apps.chromecast.app", home.getPackage());
        assertTrue(home.getDataString().endsWith("agent_id=agent-7"));
    }
}

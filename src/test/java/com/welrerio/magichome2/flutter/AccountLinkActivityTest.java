/*
 * Checks how a browser link reaching the app is handled once the manifest routes it to
 * AccountLinkActivity. A request carrying client_id, redirect_uri and state becomes the Flutter
 * splash route, with a JSON params payload that names the auth page and holds the decoded request
 * fields. A link whose state carries another key between underscores (K9 in x_K9_y) is sent on
 * again with that key as its first path segment, and the screen closes.
 */
package com.welrerio.magichome2.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import auth.AuthHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountLinkActivityTest {

    /** A browser hands the link over: Android resolves it through the manifest's link filters. */
    private static AccountLinkActivity open(String link) {
        // CATEGORY_BROWSABLE matches what a browser sends, so only intent filters that accept
        // browser links can match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Fails here if the manifest routes the link elsewhere, instead of building the activity
        // directly and hiding a filter mismatch.
        assertEquals(AccountLinkActivity.class.getName(), resolved.activityInfo.name);
        // setup() runs create, start and resume, so the activity has handled the intent before it
        // is returned.
        return Robolectric.buildActivity(AccountLinkActivity.class, view).setup().get();
    }

    @Test
    public void alexaRequestOpensTheAuthPageWithItsParams() {
        AccountLinkActivity link = open("https://open-universal.example/fromalexa?client_id=skill1&response_type=code"
                + "&redirect_uri=https%3A%2F%2Falexa.example%2Fcb&state=s_BR001");
        String route = link.getInitialRoute();
        assertTrue(route, route.startsWith(NewFlutterEngineActivity.splashPageRoute + "?params="));
        // The offset 8 is the length of "?params=", so only the JSON after it is parsed.
        JSONObject params = JSON.parseObject(route.substring(route.indexOf("?params=") + 8));
        assertEquals(AuthHandler.DEFAULT, params.getString("page"));
        // pageParams is itself a JSON string nested inside params, so it is parsed a second time.
        JSONObject pageParams = JSON.parseObject(params.getString("pageParams"));
        assertEquals("alexa_auth_request", pageParams.getString("type"));
        assertEquals("skill1", pageParams.getString("client_id"));
        assertEquals("https://alexa.example/cb", pageParams.getString("redirect_uri"));
    }

    @Test
    public void linkForAnotherAppKeyIsForwarded() {
        // The path segment "custom" should be replaced by "K9", the key taken from the state value
        // x_K9_y.
        AccountLinkActivity link = open("https://open-universal.example/custom/alexa/auth?code=c1&state=x_K9_y"
                + "&redirect_uri=https%3A%2F%2Falexa.example%2Fcb%3Fsrc%3Dapp%26v%3D2");
        Intent forwarded = shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
        // Only the first path segment changes; the query, including the encoded redirect_uri with
        // its own src and v parameters, must pass through byte for byte.
        assertEquals("https://open-universal.example/K9/alexa/auth?code=c1&state=x_K9_y"
                + "&redirect_uri=https%3A%2F%2Falexa.example%2Fcb%3Fsrc%3Dapp%26v%3D2", forwarded.getDataString());
        // After forwarding, the screen finishes instead of showing anything.
        assertTrue(link.isFinishing());
    }
}

/*
 * Flutter screen for Alexa account linking that reads the launching app link once in onCreate and
 * turns it into the page name and JSON page parameters the base activity asks for. An Alexa link
 * whose state names another app key is forwarded to a rewritten web link, and the activity then
 * finishes. Otherwise the first matching handler supplies the parameters, and any other intent
 * falls back to a plain alexa_auth_request. The chosen page and parameters live in two fields that
 * handleIntent fills before super.onCreate runs.
 */
package com.welrerio.magichome2.flutter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import app.network.JsonHelper;

import com.briturn.light.R;
import com.welrerio.wifi.MagicHome2SendCommand;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import alexa.AlexaAuthHandler;
import alexa.AlexaLinkHandler;
import alexa.AlexaTokenHandler;
import auth.AuthHandler;
import service.ServiceLocator;

public class AccountLinkActivity extends NewFlutterEngineActivity {
    /**
     * Set only by handleIntent: DEFAULT unless a handler's params carry a type other than
     * alexa_auth_request, which selects ALTERNATE.
     */
    private String authType = AuthHandler.DEFAULT;
    private HashMap<String, Object> authParams = null;

    /**
     * Takes the text between the first and second underscore, e.g. "x_K1_y" gives "K1". It returns
     * "" for null or for no underscore, and also for "x_", because split drops the trailing empty
     * part and leaves one element.
     */
    private String parseAppKey(String state) {
        Log.i("state", "getAppKey: " + state);
        String appKey = "";
        // 檢查 state 是否包含 "_"
        if (state != null && state.contains("_")) {
            // 使用 "_" 進行分割
            String[] parts = state.split("_");
            if (parts.length > 1) {
                appKey = parts[1];
            }
        }
        return appKey;
    }

    private void openAlexaLink(String appKey,Uri appLink) {
        String query = appLink.getEncodedQuery();
        String pathSegment = appLink.getPath();
        // Drops the /custom/ segment and prefixes the app key, e.g. path /custom/alexa/cb with key
        // K1 becomes /K1/alexa/cb; the encoded query is appended unchanged.
        String newPath = pathSegment.replace("/custom/", "/");
        String path = "/"+appKey+newPath;

        Log.i("TAG", "appLink: "+appLink);
        Log.i("TAG", "path: "+path);
        Log.i("TAG", "query: "+query);

        String appLinkUri = "https://open-universal.example" + path + "?" + query;
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLinkUri));
        startActivity(viewIntent);
    }

    private void handleIntent(Intent intent) {
        Uri appLink = intent.getData();
        if (appLink != null&&appLink.getPath().contains("/alexa")) {
             String state = appLink.getQueryParameter("state");
             Log.i("TAG", "state: "+state);
             String appKey = parseAppKey(state);
             Log.i("TAG", "appKey: "+appKey);
             // An empty key or BR001 stays in this app; any other key is handed to the external
             // link, and the activity closes without reaching the handler chain.
             if(!appKey.equals("")&&!appKey.equals("BR001")){
                 openAlexaLink(appKey, appLink);
                 finish();
                 return;
             }
        }

        if (appLink != null) {
            boolean shouldHandleLink = appLink.getPath().contains("/alexa") || appLink.getPath().contains("/fromalexa");
            if (shouldHandleLink) {
                List<AuthHandler> handlers = new ArrayList<>(Arrays.asList(
                        new AlexaAuthHandler(), new AlexaLinkHandler(), new AlexaTokenHandler()
                ));
                // Handlers are tried in list order, and the first whose canHandle accepts the link
                // supplies the params, so reordering changes which one wins.
                for (AuthHandler handler : handlers) {
                    if (handler.canHandle(appLink)) {
                        authParams = handler.getParams();
                        Object type = authParams.get("type");
                        if (Objects.equals(type, "alexa_auth_request")) {
                            authType = AuthHandler.DEFAULT;
                        } else {
                            authType = AuthHandler.ALTERNATE;
                        }
                        return;
                    }
                }
            }
        }

        // Reached for a missing link, a path without /alexa or /fromalexa, or a link that no
        // handler accepts.
        authParams = new HashMap<>();
        authParams.put("type", "alexa_auth_request");
        authType = AuthHandler.DEFAULT;
    }

    @Override
    String getPageName() {
        return authType;
    }

    @Override
    String getPageParams() {
        return JsonHelper.getInstance().toJson(authParams);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setNavigationBarColor(this.getColor(R.color.dark_colorPrimaryDark));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so getPageName and getPageParams already return the parsed
        // values when the base activity starts.
        handleIntent(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // Adds the command plugin and registers services on this engine before the base class
        // builds the platform plugin.
        flutterEngine.getPlugins().add(MagicHome2SendCommand.getInstance());
        ServiceLocator.register(activity, flutterEngine);
        return super.providePlatformPlugin(activity, flutterEngine);
    }

}

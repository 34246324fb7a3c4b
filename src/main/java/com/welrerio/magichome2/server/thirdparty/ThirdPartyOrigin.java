/*
 * Exposes three host calls to the Flutter side and carries their outcome into Android activities.
 * One call opens a linking page inside one named app for a given agent id. The other two hand an
 * authorization code or an error back to the activity that started the hosting one, then finish
 * it. Attaching to the engine registers this object on the message channels. Attaching to an
 * activity stores the binding that each host call reads to reach the current activity. Without
 * that binding a host call throws, and the channel layer answers with an error reply.
 */
package com.welrerio.magichome2.server.thirdparty;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Keep;

import com.welrerio.magichome2.flutter.GoogleLinkActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import service.CommandHandler;

@Keep
public class ThirdPartyOrigin implements ThirdPartyServerApi.ThirdPartyServerHostApi, FlutterPlugin, CommandHandler, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.NewIntentListener {
    private static final String TAG = ThirdPartyOrigin.class.getName();
    /**
     * Set in onAttachedToActivity and cleared in onDetachedFromActivity; while it is null, every
     * host call throws a NullPointerException when it reaches for the activity.
     */
    private ActivityPluginBinding activityPluginBinding;
    /**
     * Built on the first engine attach only; later attaches keep that instance.
     */
    ThirdPartyServerApi.ThirdPartyServerFlutterApi flutterApi;

    private PendingIntent buildConsentPendingIntent() {
        Intent intent = new Intent(activityPluginBinding.getActivity(), GoogleLinkActivity.class);
        return PendingIntent.getActivity(
                activityPluginBinding.getActivity(), 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void goToBindGoogleLink(ThirdPartyServerApi.ThirdPartyServerRequest request, ThirdPartyServerApi.Reply<Void> result) {
        // A missing agent_id yields null, which the concatenation below writes as the text null
        // rather than failing.
        Object agentId = request.getParams().get("agent_id");
        try {
            String uriString = "https://madeby.google.com/home-app/?deeplink=setup/ha_linking?agent_id=" + agentId;
            Log.i(TAG, "goToBindGoogleLink: " + uriString);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            // With the package fixed, no chooser appears; if that package is not installed,
            // startActivity throws ActivityNotFoundException, which reaches the catch below.
            intent.setPackage("com.google.android.apps.chromecast.app");
            activityPluginBinding.getActivity().startActivity(intent);
            result.success(null);
        } catch (Exception e) {
            Log.d(TAG, "error:" + e);
            // The channel wrapper answers the rethrown failure as the one reply.
            throw e;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves every activity result to other listeners.
        return false;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activityPluginBinding = binding;
        binding.addActivityResultListener(this);
        binding.addOnNewIntentListener(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        if (flutterApi == null) {
            flutterApi = new ThirdPartyServerApi.ThirdPartyServerFlutterApi(flutterPluginBinding.getBinaryMessenger());
        }
        // Binds this object as handler of all three host channels; messages sent before this runs
        // find no handler here.
        ThirdPartyServerApi.ThirdPartyServerHostApi.setUp(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activityPluginBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {

    }

    @Override
    public void onGoogleAuthHandler(ThirdPartyServerApi.ThirdPartyServerRequest request, ThirdPartyServerApi.Reply<Void> result) {
        Intent resultIntent = new Intent();
        // A missing code makes toString throw before any result is set, so the activity stays open
        // and the caller gets an error reply.
        resultIntent.putExtra("AUTHORIZATION_CODE", request.getParams().get("code").toString());
        // setResult has to come before finish, because finish delivers the result recorded at that
        // moment.
        activityPluginBinding.getActivity().setResult(Activity.RESULT_OK, resultIntent);
        activityPluginBinding.getActivity().finish();
        result.success(null);
    }

    @Override
    public void onGoogleErrorHandler(ThirdPartyServerApi.ThirdPartyServerRequest request, ThirdPartyServerApi.Reply<Void> result) {
        Intent resultIntent = new Intent();
        // Values are parsed through toString, so both "3" and 3 give the int 3; non-numeric text
        // throws NumberFormatException before setResult, leaving the activity open and producing
        // an error reply.
        resultIntent.putExtra("ERROR_TYPE", Integer.parseInt(request.getParams().get("errorType").toString()));
        resultIntent.putExtra("ERROR_CODE", Integer.parseInt(request.getParams().get("errorCode").toString()));
        resultIntent.putExtra("ERROR_DESCRIPTION", request.getParams().get("errorDescription").toString());
        // The result code -2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the receiving
        // activity can tell this case apart.
        activityPluginBinding.getActivity().setResult(-2, resultIntent);
        activityPluginBinding.getActivity().finish();
        result.success(null);
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine engine) {
        // Adding to the engine's registry calls onAttachedToEngine, and also onAttachedToActivity
        // when the engine already has an activity.
        engine.getPlugins().add(this);
    }
}

/*
 * Bridges Flutter requests to native Android work: switching the app language, reading the cache
 * path, storing and reading strings in shared preferences, and opening the LED identification or
 * map page. Requests arrive through the handlers registered by NativeCommonHostApi.setUp in
 * onAttachedToEngine. The page jumps finish later, in onActivityResult, which answers through the
 * callback saved by jumpNativePage. The preference actions and page jumps use activityBinding, so
 * they depend on onAttachedToActivity having run and onDetachedFromActivity not yet having cleared
 * it.
 */
package com.welrerio.magichome2.server.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.magichome2.flutter.LedIdentificationActivity;
import com.welrerio.magichome2.flutter.MapBoxActivity;
import com.welrerio.magichome2.server.common.NativeCommonApi.NativeResponse;
import com.welrerio.magichome2.server.common.NativeCommonApi.ResultCallback;
import com.welrerio.wifi.PolicyCheckActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import app.util.LanguageHelper;
import device.util.BindResponses;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 提供一些修改native的配置的接口
 */
@Keep
public class FlutterNativeCommonServer implements FlutterPlugin, NativeCommonApi.NativeCommonHostApi, ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * Request code for the map page; onActivityResult tells the two pages apart only by comparing
     * against this value and REQUEST_CODE_MAPPING, so they must differ.
     */
    private static final int REQUEST_CODE_MAP_BOX = 1010;
    private static final int REQUEST_CODE_MAPPING = 1020;
    /**
     * Set in onAttachedToEngine; used for the language restart and the cache path.
     */
    private Context applicationContext;
    /**
     * Held between onAttachedToActivity and onDetachedFromActivity; every getActivity() call below
     * goes through it.
     */
    private ActivityPluginBinding activityBinding;
    /**
     * Callback of the most recent jumpNativePage call; a second jump before the first page returns
     * replaces it, so only the newest caller gets the result.
     */
    private ResultCallback<NativeResponse> resultCallback;

    /**
     * 更改app语言
     */
    private void changeLanguage(Context context, String code) {
        Log.i("changeLanguage", "changeLanguage: " + code);
        // The code "default" drops the saved choice; any other value, for example "de", is stored
        // as given.
        if (code.equals("default")) {
            LanguageHelper.clearSavedLanguage(context);
        } else {
            LanguageHelper.saveLanguage(context, code);
        }
        // The launch starts from the application context, so FLAG_ACTIVITY_NEW_TASK is needed;
        // CLEAR_TASK removes the existing task so the app rebuilds under the new language.
        Intent intent = new Intent(context, PolicyCheckActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void callNative(NativeCommonApi.NativeCallRequest request) {
        //设置语言code
        String action = request.getAction();
        // Fire-and-forget: the caller gets no data back, and only "changeLanguage" has any effect
        // beyond logging.
        switch (action) {

            case "getTempDirPath":
                System.out.println("临时路径");
                break;
            case "changeLanguage":
                System.out.println("更改语言" + request.getData());
                // request data is a JSON object such as {"code":"fr"}; the "code" string goes on
                // to changeLanguage.
                Map map = new Gson().fromJson(request.getData(), Map.class);
                changeLanguage(applicationContext, (String) map.get("code"));
        }

    }

    @Override
    public void callNativeForResult(NativeCommonApi.NativeCallRequest request, ResultCallback<NativeResponse> callback) {
        // Code starts at 0 and only the default branch turns it to -1; the callback is always
        // answered once, before the method returns.
        NativeResponse response = new NativeResponse();
        response.setCode(0L);
        SharedPreferences preferences;
        String action = request.getAction();
        switch (action) {

            case "getTempDirPath":
                response.setData(applicationContext.getCacheDir().getAbsolutePath());
                break;
            case "setSharePreferencesString":
                preferences = BindResponses.flutterPreferences(activityBinding.getActivity());
                // Expects JSON like {"storageKey":"k","data":"v"}, which stores "v" under key "k";
                // apply() writes asynchronously, so the success reply does not wait for disk.
                Map<String, String> map = new Gson().fromJson(request.getData(), new TypeToken<Map<String, String>>() {
                }.getType());
                String storageKey = map.get("storageKey");
                String value = map.get("data");
                preferences.edit().putString(storageKey, value)
                        .apply();
                break;
            case "getSharePreferencesString":
                preferences = BindResponses.flutterPreferences(activityBinding.getActivity());
                // Here the request data is the key itself, not JSON; a key with no stored value
                // answers with data null and code 0.
                response.setData(preferences.getString(request.getData(), null));
                break;
            default:
                response.setCode(-1L);
                response.setMsg("Not implement action" + request.getAction());
                break;
        }
        callback.success(response);
    }

    @Override
    public void jumpNativePage(NativeCommonApi.JumpPageRequest request, ResultCallback<NativeResponse> callback) {
        // The callback is kept, not answered here; the answer comes from onActivityResult when the
        // started page finishes.
        this.resultCallback = callback;
        // Only params holding page == "LedIdentify" open the LED page; anything else, including
        // null params, goes to the map page.
        if (request.getParams() != null && request.getParams().get("page") != null && request.getParams().get("page").equals("LedIdentify")) {
            try {
                Intent intent = new Intent(activityBinding.getActivity(), LedIdentificationActivity.class);
                // pointCount must arrive as an Integer and serverAddress as a String; a failed
                // cast or launch is caught and only logged.
                intent.putExtra("pointCount", (int) request.getParams().get("pointCount"));
                intent.putExtra("serverAddress", (String) request.getParams().get("serverAddress"));
                activityBinding.getActivity().startActivityForResult(intent, REQUEST_CODE_MAPPING);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(activityBinding.getActivity(), MapBoxActivity.class);
            // The whole params map is handed over as positionInfo, so it must be Serializable; the
            // map page hands it back in the same extra.
            intent.putExtra("positionInfo", (Serializable) request.getParams());
            activityBinding.getActivity().startActivityForResult(intent, REQUEST_CODE_MAP_BOX);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A RESULT_OK result is answered with its data: the map page returns its positionInfo
        // HashMap, which is turned back into JSON for Flutter. Any other result from these pages
        // (backed out) is answered with code -1.
        if (resultCode == Activity.RESULT_OK) {
            String infoJson;
            NativeResponse response;
            if (requestCode == REQUEST_CODE_MAP_BOX) {
                // On RESULT_OK from the map page, data is read without a null check, unlike the
                // LED branch below.
                HashMap positionInfo = (HashMap) data.getSerializableExtra("positionInfo");
                infoJson = new Gson().toJson(positionInfo);
                Log.d("TAG", "========infoJson:" + infoJson);
                response = new NativeResponse();
            } else if (requestCode == REQUEST_CODE_MAPPING) {
                if (data != null) {
                    infoJson = data.getStringExtra("mappingInfo");
                } else {
                    // An OK result with no Intent still answers with code 0 and empty data.
                    infoJson = "";
                }
                response = new NativeResponse();
            } else {
                // Returning false leaves result codes that belong to other pages for other
                // listeners.
                return false;
            }
            response.setCode(0L);
            response.setData(infoJson);
            resultCallback.success(response);
            return true;
        } else if (requestCode == REQUEST_CODE_MAP_BOX || requestCode == REQUEST_CODE_MAPPING) {
            NativeResponse response = new NativeResponse();
            response.setCode(-1L);
            response.setMsg("cancelled");
            resultCallback.success(response);
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Registers this object on all three channels; from here on Flutter calls reach
        // callNative, callNativeForResult and jumpNativePage.
        NativeCommonApi.NativeCommonHostApi.setUp(binding.getBinaryMessenger(), this);
        applicationContext = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Without this listener onActivityResult is never called and jumpNativePage callers would
        // not be answered.
        binding.addActivityResultListener(this);
        activityBinding = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
        // Unregisters and drops the binding; later preference or page calls need a new
        // onAttachedToActivity first.
        activityBinding.removeActivityResultListener(this);
        activityBinding = null;
    }


}

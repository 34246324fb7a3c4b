/*
 * Registers itself as the control pages' host API while attached to an engine, tracks the current
 * activity binding, and forwards two Flutter actions to an optional listener that native code
 * sets. Every jumpPlatformPage call is answered at once through result, with code 0 when an action
 * was forwarded and -1 otherwise.
 */
package com.welrerio.wifi.flutter.plugin.control_pages;

import androidx.annotation.NonNull;

import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * The control pages' plugin: Flutter asks it to open native pages (jumpPlatformPage), to hand a
 * result back to the native screen that opened Flutter, or to report the timer button.
 */
public class LedWifiPlugin implements FlutterPlugin, ActivityAware, Messages.LedWifiApi {

    public interface OnLedWifiPluginListener {
        void onClickedTimer();

        void onPopToNativeWithResult(String content);
    }

    /**
     * Null before attachment, between a config-change detach and the reattach, and after detach.
     */
    protected ActivityPluginBinding activityBinding;
    private OnLedWifiPluginListener listener;

    public void setListener(OnLedWifiPluginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        Messages.LedWifiApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Passing null clears the channel's handler, so messages stop reaching this detached
        // instance.
        Messages.LedWifiApi.setup(binding.getBinaryMessenger(), null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activityBinding = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        activityBinding = null;
    }

    /**
     * "popToNativeWithResult" hands data to the listener, "clickedTimer" tells it of the timer
     * button; any other action is unknown here (code -1).
     */
    @Override
    public void jumpPlatformPage(Messages.PlatformPageMessage message, Messages.Result<Messages.AsyncResult> result) {
        Messages.AsyncResult asyncResult = new Messages.AsyncResult();
        asyncResult.setCode(0L);
        // With no listener set, even a known action falls to the last branch and is reported as
        // unsupported with code -1.
        if ("popToNativeWithResult".equals(message.getAction()) && listener != null) {
            listener.onPopToNativeWithResult(message.getData());
        } else if ("clickedTimer".equals(message.getAction()) && listener != null) {
            listener.onClickedTimer();
        } else {
            asyncResult.setCode(-1L);
            asyncResult.setMessage("Unsupported action: " + message.getAction());
        }
        // success is called exactly once on every path, and that sends the reply that Dart awaits.
        result.success(asyncResult);
    }
}

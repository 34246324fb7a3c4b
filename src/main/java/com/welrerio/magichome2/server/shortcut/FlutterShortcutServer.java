/*
 * Lets Dart pin home-screen shortcuts that reopen a given Flutter page. createLaunchShortcut
 * builds the shortcut info from the request maps and sets a launch intent aimed at
 * ShortcutLaunchActivity. It then loads and tints the icon with Glide, and only in the icon
 * callback does it build the shortcut and request the pin. A broadcast receiver, registered while
 * attached, shows a toast when the launcher fires the pin-result intent. pluginBinding is set on
 * attach, so every handler depends on attachment having happened first.
 */
package com.welrerio.magichome2.server.shortcut;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.network.JsonHelper;

import com.briturn.light.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.Map;

import service.CommandHandler;

@Keep
public class FlutterShortcutServer implements ShortcutMessages.ShortcutHostApi, FlutterPlugin, CommandHandler {

    private FlutterPluginBinding pluginBinding;

    @Override
    public void createLaunchShortcut(@NonNull ShortcutMessages.ShortcutRequest params, @NonNull ShortcutMessages.ShortcutReply<ShortcutMessages.ShortcutResponse> callback) {

        // params must hold a "shortcutInfo" map (with "id", "name" and "icon") and a "launchPage"
        // map; "launchPageParams" may be absent.
        Map<Object, Object> shortcutInfo = (Map<Object, Object>) params.getParams().get("shortcutInfo");
        Map<Object, Object> launchPageInfo = (Map<Object, Object>) params.getParams().get("launchPage");
        Map<Object, Object> launchPageParams = (Map<Object, Object>) params.getParams().get("launchPageParams");
        ShortcutMessages.ShortcutResponse response = new ShortcutMessages.ShortcutResponse();
        final String result;
        // When the launcher cannot pin shortcuts, nothing is built and Dart gets code 400.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(pluginBinding.getApplicationContext())) {
            String showName = shortcutInfo.get("name").toString();
            // "id" identifies the shortcut, and the name serves as both the short and the long
            // label.
            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(pluginBinding
                    .getApplicationContext(), shortcutInfo.get("id").toString())
                    .setShortLabel(showName)
                    .setLongLabel(showName);
            // The intent must be on the builder before build(), which happens later in the icon
            // callback.
            setShortcutInfoLaunchIntent(builder, launchPageParams, launchPageInfo);
            // Glide loads asynchronously, so this callback may run after the reply below has
            // already gone out.
            setShortcutInfoIcon(builder, shortcutInfo, ret -> {
                ShortcutInfoCompat shortcut = builder.build();
                Intent pinnedShortcutCallbackIntent =
                        ShortcutManagerCompat.createShortcutResultIntent(pluginBinding.getApplicationContext(), shortcut);
                // This action matches the receiver's filter, so the broadcast sent on pin success
                // reaches createShortcutBroadcastReceiver.
                pinnedShortcutCallbackIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
                int requestCode = 10;
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above.
                PendingIntent successCallback =
                        PendingIntent.getBroadcast(
                                pluginBinding.getApplicationContext(), requestCode, pinnedShortcutCallbackIntent,PendingIntent.FLAG_IMMUTABLE);
               // The launcher shows its own confirmation, and on success it sends
               // successCallback's broadcast.
               ShortcutManagerCompat.requestPinShortcut(
                        pluginBinding.getApplicationContext(), shortcut, successCallback.getIntentSender());
                return null;
            });
            // "true" only means the pin flow was started, not that the icon loaded or the user
            // accepted.
            result = "true";
            response.setCode(0L);
        }else {
            response.setCode(400L);
            result = "Unspported pinShortcut";
        }
        response.setMessage(result);
        callback.success(response);
    }


    /**
     * Loads the icon URI at the launcher's maximum icon size, tints it, sets it on the builder and
     * then calls resultCallback. A failed load uses the bundled drawable instead, so the callback
     * runs on both paths.
     */
    private void setShortcutInfoIcon(ShortcutInfoCompat.Builder builder, Map<Object, Object> info, Function resultCallback) {
        // "icon" must be present; its string is parsed as a URI for Glide to load.
        String iconName = info.get("icon").toString();
        Uri iconPath = Uri.parse(iconName);
        Glide.with(pluginBinding.getApplicationContext())
                .asBitmap()
                .load(iconPath)
                .into(
                        new CustomTarget<Bitmap>(
                                ShortcutManagerCompat.getIconMaxWidth(pluginBinding.getApplicationContext()),
                                ShortcutManagerCompat.getIconMaxHeight(pluginBinding.getApplicationContext())) {

                            // Recolors the image to colorAccent. SRC_IN keeps the source alpha and
                            // replaces the color, so the shape stays but becomes one solid color.
                            // It draws onto a new ARGB_8888 bitmap and does not draw into the
                            // input bitmap.
                            private Bitmap tint(Bitmap bitmap) {
                                int color = pluginBinding.getApplicationContext().getColor(R.color.colorAccent);
                                Paint paint = new Paint();
                                paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                                Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(copy);
                                canvas.drawBitmap(bitmap, 0, 0, paint);
                                return copy;
                            }

                            // Nothing to release here, because the bitmap was already handed to
                            // the builder.
                            @Override
                            public void onLoadCleared(Drawable placeholderDrawable) {
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // Fall back to the bundled bulb icon when loading fails
                                Bitmap placeholder = BitmapFactory.decodeResource(pluginBinding.getApplicationContext().getResources(), R.drawable.light_dengpao);
                                placeholder = tint(placeholder);
                                builder.setIcon(IconCompat.createWithBitmap(placeholder));
                                resultCallback.apply(null);
                            }

                            @Override
                            public void onResourceReady(
                                    Bitmap resource, Transition<? super Bitmap> transition) {
                                resource = tint(resource);
                                builder.setIcon(
                                        IconCompat.createWithBitmap(resource));
                                resultCallback.apply(null);
                            }
                        });
    }

    /**
     * Points the shortcut at ShortcutLaunchActivity, passing the page info and the optional params
     * as JSON strings under the keys that activity reads; setPackage limits the intent to this
     * app.
     */
    private void setShortcutInfoLaunchIntent(ShortcutInfoCompat.Builder builder, Map<Object, Object> params, Map<Object, Object> launchPageInfo) {
        //传递给 LaunchActivity
        Intent intentParams = new Intent(pluginBinding.getApplicationContext(), ShortcutLaunchActivity.class);
        // A shortcut intent must have an action set, or the shortcut builder rejects it.
        intentParams.setAction("android.intent.action.VIEW");
        intentParams.setPackage(pluginBinding.getApplicationContext().getPackageName());
        // Without params the extra stays unset, and the activity starts the page with an empty
        // map.
        if (params != null)
            intentParams.putExtra(ShortcutLaunchActivity.launchPageParamsKey, JsonHelper.getInstance().toJson(params));
        intentParams.putExtra(ShortcutLaunchActivity.launchPageInfoKey, JsonHelper.getInstance().toJson(launchPageInfo));
        builder.setIntent(intentParams);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Stored first, because both handlers and the icon load read the application context from
        // it.
        pluginBinding = binding;
        ShortcutMessages.ShortcutHostApi.setUp(binding.getBinaryMessenger(),this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CREATE_SHORTCUT);
        // From Android 13 an exported flag can be passed, and newer targets require it; EXPORTED
        // lets broadcasts sent by the launcher reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            binding.getApplicationContext().registerReceiver(createShortcutBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            binding.getApplicationContext().registerReceiver(createShortcutBroadcastReceiver, filter);
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clears the Dart handlers and unregisters the receiver, mirroring attach;
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // attach and detach must come in pairs.
        ShortcutMessages.ShortcutHostApi.setUp(binding.getBinaryMessenger(), null);
        binding.getApplicationContext().unregisterReceiver(createShortcutBroadcastReceiver);
    }

    @Override
    public void pinShortcutSupported(@NonNull ShortcutMessages.ShortcutRequest params, @NonNull ShortcutMessages.ShortcutReply<ShortcutMessages.ShortcutResponse> callback) {
        // Always answers with code 0, and the support flag is sent as the text "true" or "false".
        boolean isSupport = ShortcutManagerCompat.isRequestPinShortcutSupported(pluginBinding.getApplicationContext());
        ShortcutMessages.ShortcutResponse bean = new ShortcutMessages.ShortcutResponse();
        bean.setCode(0L);
        bean.setMessage(Boolean.valueOf(isSupport).toString());
        callback.success(bean);
    }

    private BroadcastReceiver createShortcutBroadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_CREATE_SHORTCUT is the only action the filter admits, and the toast
                    // confirms a successful pin.
                    if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
                        Toast.makeText(context, R.string.shortcut_create_success, Toast.LENGTH_SHORT).show();
                    }

                }
            };

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // Adding this plugin to the engine triggers onAttachedToEngine with that engine's binding.
        flutterEngine.getPlugins().add(this);
    }
}

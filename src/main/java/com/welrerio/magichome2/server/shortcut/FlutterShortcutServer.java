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
import androidx.core.graphics.drawable.IconCompat;

import app.network2.JsonHelper;

import com.briturn.light.R;
import com.bumptech.glide.Glide;

import ij.a_2;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Map;

import callback.ResultCallback;
import service.CommandHandler;

@Keep
public class FlutterShortcutServer implements ShortcutMessages.ShortcutHostApi, a_2, CommandHandler {

    private a_2.b_2 pluginBinding;

    @Override
    public void createLaunchShortcut(@NonNull ShortcutMessages.ShortcutRequest params, @NonNull ShortcutMessages.ShortcutReply<ShortcutMessages.ShortcutResponse> callback) {

        Map<Object, Object> shortcutInfo = (Map<Object, Object>) params.getParams().get("shortcutInfo");
        Map<Object, Object> launchPageInfo = (Map<Object, Object>) params.getParams().get("launchPage");
        Map<Object, Object> launchPageParams = (Map<Object, Object>) params.getParams().get("launchPageParams");
        ShortcutMessages.ShortcutResponse response = new ShortcutMessages.ShortcutResponse();
        final String result;
        if (s0.b_2.e(pluginBinding.a())) {
            String showName = shortcutInfo.get("name").toString();
            s0.a_2.b_2 builder = new s0.a_2.b_2(pluginBinding
                    .a(), shortcutInfo.get("id").toString())
                    .e(showName)
                    .f(showName);
            setShortcutInfoLaunchIntent(builder, launchPageParams, launchPageInfo);
            setShortcutInfoIcon(builder, shortcutInfo, ret -> {
                s0.a_2 shortcutInfo1 = builder.a();
                Intent pinnedShortcutCallbackIntent =
                        s0.b_2.a(pluginBinding.a(), shortcutInfo1);
                pinnedShortcutCallbackIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
                int count = 10;
                PendingIntent successCallback =
                        PendingIntent.getBroadcast(
                                pluginBinding.a(), count, pinnedShortcutCallbackIntent,PendingIntent.FLAG_IMMUTABLE);
               s0.b_2 .f(
                        pluginBinding.a(), shortcutInfo1, successCallback.getIntentSender());
                return null;
            });
            result = "true";
            response.setCode(0L);
        }else {
            response.setCode(400L);
            result = "Unspported pinShortcut";
        }
        response.setMessage(result);
        callback.success(response);
    }


    private void setShortcutInfoIcon(s0.a_2.b_2 builder, Map<Object, Object> info, ResultCallback resultCallback) {
        String iconName = info.get("icon").toString();
        Uri iconPath = Uri.parse(iconName);
        Glide.u(pluginBinding.a())
                .j()
                .q0(iconPath)
                .m0(
                        new d4.a_2<Bitmap>(
                                s0.b_2.d(pluginBinding.a()),
                                s0.b_2.c(pluginBinding.a())) {

                            private Bitmap tint(Bitmap bitmap) {
                                int color = pluginBinding.a().getColor(R.color.colorAccent);
                                Paint paint = new Paint();
                                paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                                Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(copy);
                                canvas.drawBitmap(bitmap, 0, 0, paint);
                                return copy;
                            }

                            @Override
                            public void f(Drawable placeholderDrawable) {
                            }

                            @Override
                            public void h(Drawable errorDrawable) {
                                // Fall back to the bundled bulb icon when loading fails
                                Bitmap placeholder = BitmapFactory.decodeResource(pluginBinding.a().getResources(), R.drawable.light_dengpao);
                                placeholder = tint(placeholder);
                                builder.b(IconCompat.k(placeholder));
                                resultCallback.apply(null);
                            }

                            @Override
                            public void b(
                                    Bitmap resource, e4.b_2<? super Bitmap> transition) {
                                resource = tint(resource);
                                builder.b(
                                        IconCompat.k(resource));
                                resultCallback.apply(null);
                            }
                        });
    }

    private void setShortcutInfoLaunchIntent(s0.a_2.b_2 builder, Map<Object, Object> params, Map<Object, Object> launchPageInfo) {
        //传递给 LaunchActivity
        Intent intentParams = new Intent(pluginBinding.a(), ShortcutLaunchActivity.class);
        intentParams.setAction("android.intent.action.VIEW");
        intentParams.setPackage(pluginBinding.a().getPackageName());
        if (params != null)
            intentParams.putExtra(ShortcutLaunchActivity.launchPageParamsKey, JsonHelper.getInstance().toJson(params));
        intentParams.putExtra(ShortcutLaunchActivity.launchPageInfoKey, JsonHelper.getInstance().toJson(launchPageInfo));
        builder.c(intentParams);
    }

    @Override
    public void onAttachedToEngine(@NonNull a_2.b_2 binding) {
        pluginBinding = binding;
        ShortcutMessages.ShortcutHostApi.setUp(binding.b(),this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CREATE_SHORTCUT);
        int code = 33;
        if (Build.VERSION.SDK_INT >= code) {
            binding.a().registerReceiver(createShortcutBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            binding.a().registerReceiver(createShortcutBroadcastReceiver, filter);
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull a_2.b_2 binding) {
        ShortcutMessages.ShortcutHostApi.setUp(binding.b(), null);
        binding.a().unregisterReceiver(createShortcutBroadcastReceiver);
    }

    @Override
    public void pinShortcutSupported(@NonNull ShortcutMessages.ShortcutRequest params, @NonNull ShortcutMessages.ShortcutReply<ShortcutMessages.ShortcutResponse> callback) {
        boolean isSupport = s0.b_2.e(pluginBinding.a());
        ShortcutMessages.ShortcutResponse bean = new ShortcutMessages.ShortcutResponse();
        bean.setCode(0L);
        bean.setMessage(Boolean.valueOf(isSupport).toString());
        callback.success(bean);
    }

    private BroadcastReceiver createShortcutBroadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
                        Toast.makeText(context, R.string.shortcut_create_success, Toast.LENGTH_SHORT).show();
                    }

                }
            };

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.q().b(this);
    }
}

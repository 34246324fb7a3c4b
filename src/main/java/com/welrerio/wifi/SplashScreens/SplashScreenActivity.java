/*
 * Shows a full-screen splash that closes itself with a fade after 5000 ms. The picture comes from
 * a locally cached file whose name is derived from the URL saved under "splashScreen". When a
 * SplashEvent arrives over EventBus, a repeating timer reloads that picture each second so a newly
 * cached file appears, and the closing task cancels that timer. Timer callbacks run on background
 * threads, so every view change and finish is posted to the main looper.
 */
package com.welrerio.wifi.SplashScreens;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.briturn.light.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.App;

import java.util.Timer;
import java.util.TimerTask;

import event.SplashEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import model.DeviceItem;
import app.util.SettingsStore;

public class SplashScreenActivity extends ActivityBase {
    /**
     * Repeating reload timer from the latest SplashEvent; null when none is running or after the
     * closing task has cancelled it.
     */
    private Timer splashTimer;

    /**
     * Reads the saved URL, maps it to a file name and loads that file from the pictures directory;
     * an empty URL or missing bitmap leaves the current image, and any exception is only logged.
     * It touches views, so it must run on the main thread.
     */
    private void loadSplashImage() {
        try {
            String url = SettingsStore.getInstance().getString("splashScreen", "");
            Log.i(SplashScreenActivity.class.getSimpleName(), "showSplashScreens: url: " + url);
            if (!url.equals("")) {
                String imgName = DeviceItem.toFileName(url);
                Bitmap bitmap = SettingsStore.getInstance().loadImage(imgName, App.getInstance().getPicturesDir());
                if (bitmap != null) {
                    ImageView imageView = findViewById(R.id.iv_splash_background);
                    imageView.setImageBitmap(bitmap);
                }
            }
        } catch (Exception ex) {
            Log.i(SplashScreenActivity.class.getSimpleName(), "showSplashScreens: failed: " + ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        loadSplashImage();

        // One-shot timer: after 5000 ms it hops to the main thread to stop the reload timer,
        // finish and fade out; without cancelling, the reload timer would keep running after the
        // activity is gone.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (splashTimer != null) {
                            splashTimer.cancel();
                            splashTimer = null;
                        }
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
            }
        }, 5000);
        // Registered here and unregistered in onDestroy, so events reach this activity only while
        // it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventSplash(SplashEvent event) {
        Log.i(SplashScreenActivity.class.getSimpleName(), "收到通知");
        // Reloads the image at once and then every 1000 ms, so a newly cached picture appears; it
        // runs until the 5000 ms close task cancels splashTimer. An earlier event's timer is
        // cancelled first.
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        splashTimer = new Timer();
        splashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // EventBus calls this subscriber on the posting thread by default, and the
                // TimerTask runs on the timer thread, so the reload is posted to the main looper
                // before touching the ImageView.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadSplashImage();
                    }
                });
            }
        }, 0, 1000);
    }
}

/*
 * Installs a LedWifiMicApi handler on a Flutter engine that passes each Dart call by reflection to
 * the microphone plugin instance, and records in isMicStarted whether capture is running.
 * FlutterMicService is started and stopped through a main-looper Handler whose pending requests
 * replace each other. Below API 34 the service follows the lifecycle and runs only while the owner
 * is stopped; from API 34 it is queued as soon as capture starts and stopped only by stop or a
 * failed start. onStart and onStop have effect only once this object is added to a Lifecycle.
 */
package com.welrerio.wifi.hook;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.wifi.Record.FlutterMicService;
import com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin;
import com.welrerio.welrerio_microphone.plugin.Messages;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.reflect.Method;

public class WelrerioMicrophonePluginHook implements DefaultLifecycleObserver {
    private Context context;
    private boolean isMicStarted = false;
    private boolean inBackground = false;
    private Handler handler;

    public WelrerioMicrophonePluginHook(Context context) {
        handler = HandlerCompat.createAsync(Looper.getMainLooper(), this::handleServiceMessage);

        this.context = context;
    }

    /**
     * Code 5 starts FlutterMicService and 6 stops it; exceptions are printed, and returning false
     * leaves the message to Handler.handleMessage, which does nothing here.
     */
    private boolean handleServiceMessage(Message msg) {
        try {
            switch (msg.what) {
                case 5:
                    context.startService(new Intent(context, FlutterMicService.class));
                    break;
                case 6:
                    context.stopService(new Intent(context, FlutterMicService.class));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All three schedulers cancel both pending codes first, so only the last request is delivered;
     * they differ only in code and delay.
     */
    private void startMicServiceDelayed() {
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(5, 2000);
    }

    /**
     * A 10 ms delay instead of 2000 ms, used when capture begins and the service is wanted almost
     * at once.
     */
    private void startMicServiceSoon() {
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(5, 10);
    }

    private void stopMicServiceDelayed() {
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(6, 2000);
    }

    public void hook(@NonNull FlutterEngine flutterEngine) {
        try {
            Object ledMicrophonePlugin = flutterEngine.getPlugins().get(WelrerioMicrophonePlugin.class);
            if (ledMicrophonePlugin != null) {
                Messages.LedWifiMicApi.setup(flutterEngine.getDartExecutor(), new Messages.LedWifiMicApi() {

                    // Sets the flag before the plugin call. On API 33 in the foreground nothing is
                    // queued here and onStop starts the service later; on API 34 the service is
                    // queued 10 ms out in either state.
                    private void micPlayStart() {
                        isMicStarted = true;
                        // from API 34 on, the service is started right away even in the foreground
                        if (inBackground || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            startMicServiceSoon();
                        }
                    }

                    // start
                    @Override
                    public void start() {
                        Log.i("WelrerioMicrophonePluginHook", "start");
                        micPlayStart();
                        try {
                            // getDeclaredMethod sees only methods declared on the plugin's own
                            // class, so a failed lookup lands in the same catch as a failed start.
                            Method method = ledMicrophonePlugin.getClass().getDeclaredMethod("start");
                            method.invoke(ledMicrophonePlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The mic did not start: its flag and service go back, and Dart gets the error.
                            isMicStarted = false;
                            stopMicServiceDelayed();
                            throw new RuntimeException(e);
                        }
                    }

                    // startForOriginFFT
                    @Override
                    public void startForOriginFft() {
                        Log.i("WelrerioMicrophonePluginHook", "startForOriginFft: ");
                        micPlayStart();
                        try {
                            Method method = ledMicrophonePlugin.getClass().getDeclaredMethod("startForOriginFft");
                            method.invoke(ledMicrophonePlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Same rollback as start: the flag is cleared, a service stop is
                            // queued for 2000 ms, and the exception is rethrown.
                            isMicStarted = false;
                            stopMicServiceDelayed();
                            throw new RuntimeException(e);
                        }
                    }

                    // stop
                    @Override
                    public void stop() {
                        Log.i("WelrerioMicrophonePluginHook", "stop: ");
                        // Stop always clears the flag and queues a service stop, even if the
                        // plugin call below fails, which is only printed.
                        isMicStarted = false;
                        stopMicServiceDelayed();
                        try {
                            Method method = ledMicrophonePlugin.getClass().getDeclaredMethod("stop");
                            method.invoke(ledMicrophonePlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // setSensitivityRate
                    @Override
                    public void setSensitivityRate(@NonNull Messages.SensitivityRate arg) {
                        Log.i("WelrerioMicrophonePluginHook", "setSensitivityRate: ");
                        try {
                            // The parameter class must match the plugin's declared signature
                            // exactly, here Messages.SensitivityRate.
                            Method method = ledMicrophonePlugin.getClass().getDeclaredMethod("setSensitivityRate", Messages.SensitivityRate.class);
                            method.invoke(ledMicrophonePlugin, arg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // setFFt
                    @Override
                    public void setFtt(@NonNull Messages.MicFFT arg) {
                        Log.i("WelrerioMicrophonePluginHook", "setFft");
                        try {
                            // The plugin method is looked up by the name setFtt, so renaming
                            // either side ends this forwarding with only a printed stack trace.
                            Method method = ledMicrophonePlugin.getClass().getDeclaredMethod("setFtt", Messages.MicFFT.class);
                            method.invoke(ledMicrophonePlugin, arg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to find the plugin or to install the API handler is only logged, and hook
            // returns normally.
            Log.i("WelrerioMicrophonePluginHook", "hook failed : " + e);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        inBackground = false;
        // Below API 34 the service covers background time only: returning to the foreground with
        // the mic on queues a stop 2000 ms out. From API 34 nothing happens here, so the service
        // started by micPlayStart keeps running until stop.
        if (isMicStarted && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            stopMicServiceDelayed();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        inBackground = true;
        // Below API 34, going to the background with the mic on queues the service start after
        // 2000 ms; an onStart within that time cancels it.
        if (isMicStarted && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startMicServiceDelayed();
        }
    }
}

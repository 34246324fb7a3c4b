/*
 * Takes over the Dart-facing music API of the audio player plugin on a Flutter engine, forwards
 * each call by reflection to the plugin instance, and keeps MusicService running while music plays
 * and the lifecycle owner is stopped. The API callbacks update isMusicStart and the lifecycle
 * callbacks update inBackground, and each side reads the other's flag to decide whether to queue a
 * start or a stop of the service. Requests go through a main-looper Handler with a 2000 ms delay,
 * and each new request replaces any still pending, so brief switches between foreground and
 * background cancel out.
 */
package com.welrerio.wifi.hook;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.wifi.Record.MusicService;
import com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin;
import com.welrerio.welrerio_audio_player.plugin.Messages;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.reflect.Method;

@Keep
public class WelrerioAudioPlayerPluginHook implements DefaultLifecycleObserver {
    private static final String TAG = "WelrerioAudioPlayerPluginHook";
    /**
     * Set by play and cleared by pause and release; the lifecycle callbacks read it to decide
     * whether the service is needed.
     */
    private boolean isMusicStart = false;
    /**
     * True from onStop until the next onStart; musicPlayStart reads it to queue the service when
     * play arrives while the owner is stopped.
     */
    private boolean inBackground = false;
    private Context context;
    private Handler handler;

    private void startMusicForegroundServer() {
        // Clearing both pending codes first means only the latest request in the 2000 ms window
        // runs: onStop at 0 ms queues a start for 2000 ms, and onStart at 500 ms cancels it and
        // queues a stop for 2500 ms instead.
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(5, 2000);
    }

    private void stopMusicForegroundServer() {
        // Mirror of startMusicForegroundServer: a pending start is dropped, so a pause soon after
        // going to the background keeps the service from starting at all.
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(6, 2000);
    }

    public WelrerioAudioPlayerPluginHook(Context context) {
        // Runs on the main looper, so the service start and stop happen on the main thread
        // whatever thread made the request; createAsync marks these messages asynchronous.
        handler = HandlerCompat.createAsync(Looper.getMainLooper(), msg -> {
            try {
                // Code 5 starts MusicService and 6 stops it; any other code falls through with no
                // effect.
                switch (msg.what) {
                    case 5:
                        Log.i(TAG, "startMusicService");
                        context.startService(new Intent(context, MusicService.class));
                        break;
                    case 6:
                        Log.i(TAG, "stopMusicService");
                        context.stopService(new Intent(context, MusicService.class));
                        break;
                }
            } catch (Exception e) {
                // Exceptions from startService or stopService, such as IllegalStateException, are
                // only printed; isMusicStart and inBackground stay as they are.
                e.printStackTrace();
            }
            // Returning false lets the message fall through to Handler.handleMessage, which does
            // nothing for a handler built this way.
            return false;
        });
        this.context = context;
    }

    /**
     * Call this after the plugin is registered on the engine. If WelrerioAudioPlayerPlugin is
     * absent, no API handler is installed. Otherwise every LedWifiMusicApi call from Dart is
     * forwarded to the plugin, and play state is tracked for the service.
     */
    public void hook(@NonNull FlutterEngine flutterEngine) {
        try {
            // The plugin is looked up by class on this engine only; null means it was not added to
            // this engine, and nothing is installed.
            Object ledAudioPlugin = flutterEngine.getPlugins().get(WelrerioAudioPlayerPlugin.class);
            if (ledAudioPlugin != null) {
                // A BinaryMessenger keeps one handler per channel name, so this setup replaces the
                // handler the plugin set for the same API, and every Dart call now passes through
                // the methods below.
                Messages.LedWifiMusicApi.setup(flutterEngine.getDartExecutor(), new Messages.LedWifiMusicApi() {

                    // Marks playback as running and, if the owner is already stopped, queues
                    // MusicService to start 2000 ms later; in the foreground the start waits for
                    // onStop.
                    private void musicPlayStart() {
                        isMusicStart = true;
                        Log.i(TAG, "musicPlayStart: inBackground -> " + inBackground);
                        if (inBackground) {
                            startMusicForegroundServer();
                        }
                    }

                    // play
                    @Override
                    public void play() {
                        Log.i(TAG, "play");
                        // musicPlayStart runs before the plugin call, so the flag and the service
                        // request are in place even if that call then throws.
                        musicPlayStart();
                        try {
                            // getDeclaredMethod finds only methods declared on the plugin's own
                            // class, not inherited ones; if the lookup or invoke throws, the
                            // exception is printed and the call returns normally.
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("play");
                            method.invoke(ledAudioPlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // pause
                    @Override
                    public void pause() {
                        Log.i(TAG, "pause");
                        // Pause clears the flag and queues a service stop whatever inBackground
                        // holds, which also cancels a start still waiting in the handler.
                        isMusicStart = false;
                        stopMusicForegroundServer();
                        try {
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("pause");
                            method.invoke(ledAudioPlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void release() {
                        Log.i(TAG, "release");
                        // Same state change as pause; only the plugin method it forwards to
                        // differs.
                        isMusicStart = false;
                        stopMusicForegroundServer();
                        try {
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("release");
                            method.invoke(ledAudioPlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void seekTo(@NonNull Messages.MusicPosition arg) {
                        Log.i(TAG, "seekTo");
                        try {
                            // The parameter class passed to getDeclaredMethod must match the
                            // plugin's declaration exactly, here the generated MusicPosition
                            // class.
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("seekTo", Messages.MusicPosition.class);
                            method.invoke(ledAudioPlugin, arg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // setFFt
                    @Override
                    public void setFft(@NonNull Messages.MusicFFT arg) {
                        Log.i(TAG, "setFft");
                        try {
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("setFft", Messages.MusicFFT.class);
                            method.invoke(ledAudioPlugin, arg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Nullable
                    @Override
                    public Messages.MusicPosition getCurrentPosition() {
                        Log.i(TAG, "getCurrentPosition");
                        // Stays null if the lookup, the invoke or the cast fails, and that null is
                        // what the caller receives.
                        Messages.MusicPosition currentPosition = null;
                        try {
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("getCurrentPosition");
                            currentPosition = (Messages.MusicPosition) method.invoke(ledAudioPlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return currentPosition;
                    }

                    @Override
                    public void setDataSource(@NonNull Messages.MediaDataSource source, @NonNull Messages.Result<Messages.SetDataResult> result) {
                        Log.i(TAG, "setDataSource");
                        try {
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("setDataSource", Messages.MediaDataSource.class, Messages.Result.class);
                            // The Result is handed to the plugin to complete; if invocation throws
                            // here, the error is printed and this method does not complete result.
                            method.invoke(ledAudioPlugin, source, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void getMusics(@NonNull Messages.Result<Messages.PlatformMusicsResponse> result) {
                        Log.i(TAG, "getMusics");
                        try {
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("getMusics", Messages.Result.class);
                            method.invoke(ledAudioPlugin, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 注册播放进度事件
                    @Override
                    public void registerPositionListener() {
                        Log.i(TAG, "registerPositionListener");
                        try {
                            // Listener registration only forwards the call and changes neither
                            // isMusicStart nor the service.
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("registerPositionListener");
                            method.invoke(ledAudioPlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void registerStateChangedListener() {
                        Log.i(TAG, "registerStateChangedListener");
                        try {
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("registerStateChangedListener");
                            method.invoke(ledAudioPlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void registerVisualizerListener() {
                        Log.i(TAG, "registerVisualizerListener");
                        try {
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("registerVisualizerListener");
                            method.invoke(ledAudioPlugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void getAndroidCPFilePath(@NonNull Messages.AndroidCPFilePath arg, @NonNull Messages.Result<Messages.AndroidCPFilePath> result) {
                        Log.i(TAG, "getAndroidCPFilePath");
                        try {
                            // Two-argument lookups list both parameter classes in declaration
                            // order: the path message first, then Messages.Result.
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("getAndroidCPFilePath", Messages.AndroidCPFilePath.class, Messages.Result.class);
                            method.invoke(ledAudioPlugin, arg, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void convertIOSM4AToMP3(@NonNull Messages.AndroidCPFilePath arg, @NonNull Messages.Result<Messages.AndroidCPFilePath> result) {
                        Log.i(TAG, "convertIOSM4AToMP3");
                        try {
                            Method method = ledAudioPlugin.getClass().getDeclaredMethod("convertIOSM4AToMP3", Messages.AndroidCPFilePath.class, Messages.Result.class);
                            method.invoke(ledAudioPlugin, arg, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while looking up the plugin or installing the handler is logged, and
            // hook returns without rethrowing.
            Log.i(TAG, "hook failed : " + e);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Coming back to the foreground queues a stop only while music plays; if onStop came less
        // than 2000 ms earlier, this also cancels its pending start.
        inBackground = false;
        if (isMusicStart) {
            stopMusicForegroundServer();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Going to the background while music plays queues MusicService to start after 2000 ms; if
        // nothing plays, musicPlayStart queues the start later.
        inBackground = true;
        if (isMusicStart) {
            startMusicForegroundServer();
        }
    }


}

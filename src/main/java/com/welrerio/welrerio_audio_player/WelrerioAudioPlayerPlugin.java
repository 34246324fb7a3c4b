/*
 * Android half of a Flutter audio player: Dart calls arrive through the Messages.LedWifiMusicApi
 * methods, which drive one MediaPlayer, and results go back through WifiFlutterMusicApi as
 * position, state, waveform, FFT and app-lifecycle callbacks. The register* methods set flags that
 * gate which callbacks are sent, so they should be called before setDataSource, which reads them
 * when it builds the player. setDataSource must run first, because play, pause, seekTo and
 * getCurrentPosition use mMediaPlayer directly. While playing, a 100 ms Timer posts position work
 * to the main looper. Each play builds a new Visualizer on the player's audio session, and pause
 * and release tear it down.
 */
package com.welrerio.welrerio_audio_player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonObject;
import com.welrerio.welrerio_audio_player.plugin.Messages;
import com.welrerio.welrerio_audio_player.plugin.bean.Music;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * Also observes the host activity's lifecycle so that onStart and onStop can tell Dart when the
 * app moves to the foreground or background during playback.
 */
public class WelrerioAudioPlayerPlugin implements FlutterPlugin, Messages.LedWifiMusicApi, ActivityAware, DefaultLifecycleObserver {

    private static final String TAG = "WelrerioAudioPlayerPlugin";
    private FlutterPluginBinding pluginBinding;
    private Activity activity;
    private Messages.MediaDataSource mDataSource;
    private Messages.WifiFlutterMusicApi mFlutterMusicApi;
    private MediaPlayer mMediaPlayer;
    private Visualizer mVisualizer;
    /**
     * Written by setDataSource and setFft and read only when play builds a Visualizer, so a change
     * takes effect on the next play.
     */
    private boolean enableFft = false;
    /**
     * Reported playhead in seconds, kept on tenths; it is reset to 0 by setDataSource, re-seeded
     * by seekTo and advanced by 0.1 on each 100 ms timer tick.
     */
    private double playhead;
    private boolean isRegisterPosition = false;   //是否需要返回进度
    private boolean isRegisterVisualizer = false;   //是否需要返回可视化数据
    private boolean isRegisterStateChanged = false; //是否需要返回播放状态
    /**
     * Null whenever no position timer is running; stopPositionTimer sets it back to null after
     * cancelling.
     */
    private Timer playheadTimer;


    private static Messages.MusicPosition createPositionResponse(long position, long duration) {
        Messages.MusicPosition positionResp = new Messages.MusicPosition();
        positionResp.setPosition(position);
        positionResp.setDuration(duration);
        return positionResp;
    }

    private static Messages.SetDataResult createSetDataResult(boolean result) {
        Messages.SetDataResult setDataResult = new Messages.SetDataResult();
        setDataResult.setIsSuccess(result);
        return setDataResult;
    }

    /**
     * The power arrives already scaled to 0..100 and is widened to long for the message field.
     */
    private static Messages.VisualizerValue createVisualizerValue(int power) {
        Messages.VisualizerValue value = new Messages.VisualizerValue();
        value.setValue((long) power);
        return value;
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 4 && mMediaPlayer != null) {
                mFlutterMusicApi.onMusicPositionUpdate(
                        WelrerioAudioPlayerPlugin.createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration()),
                        reply -> {
                        });
                sendEmptyMessageDelayed(4, 500);
            }
        }
    };

    /**
     * Default instance built with 20; setFft replaces it with an instance built from the clamped
     * count it receives.
     */
    private FftFactory fftFactory = new FftFactory(20);

    /**
     * Detaches the capture listener before release so no further callbacks reach Dart; it does
     * nothing when no Visualizer exists, so callers can invoke it unconditionally.
     */
    private synchronized void releaseVisualizer() {
        if (mVisualizer != null) {
            //清除监听
            mVisualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, false, false);
            //释放资源
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    private void sendPositionImmediate() {
        mHandler.removeMessages(4);
        mHandler.sendEmptyMessage(4);
    }

    /**
     * Each call creates a fresh Timer and overwrites the field, so callers stop the old one first;
     * a cancelled java.util.Timer cannot be scheduled again.
     */
    private void sendPositionTimer() {
        playheadTimer = new Timer();
        playheadTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Ticks fire on the Timer's own thread, so each one is reposted to the
                        // main looper, where MediaPlayer and the Flutter channel are used.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The loop ends itself once the player is gone or the position
                                // reaches the duration.
                                if (mMediaPlayer == null || mMediaPlayer.getCurrentPosition() >= mMediaPlayer.getDuration()) {
                                    stopPositionTimer();
                                    return;
                                } else {
                                    // Ticks are skipped while the player still reports 0 ms, so
                                    // the first reported value comes from real progress.
                                    if (mMediaPlayer.getCurrentPosition() == 0) {
                                        return;
                                    }
                                    if (playhead == 0) {
                                        // Seeds from the real position rounded to tenths: 1234 ms
                                        // gives Math.round(12.34) = 12, times 0.1 = 1.2 s.
                                        playhead = Math.round(mMediaPlayer.getCurrentPosition() / 100f) * 0.1;
                                    }
                                    playhead += 0.1;
                                    // Re-rounding to tenths stops repeated 0.1 additions from
                                    // drifting; continuing the example, 1.2 becomes 1.3 and is
                                    // sent as 1300 ms.
                                    playhead = Math.round(playhead / 0.1) * 0.1;
                                    mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse((long) (playhead * 1000), mMediaPlayer.getDuration()), reply -> {
                                    });
                                }

                            }
                        });
                    }
                }, 0, 100);
    }

    /**
     * Sends only while audio is actually playing, so lifecycle changes while paused or idle are
     * not reported.
     */
    private void sendServiceChanged(Messages.LifeState state) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Messages.AudioAppLifeStateMessage audioStateMessage = new Messages.AudioAppLifeStateMessage();
            audioStateMessage.setLifeState(state);
            mFlutterMusicApi.onAppLifeChanged(audioStateMessage, reply -> {
            });
        }
    }

    /**
     * Does nothing until registerStateChangedListener has been called.
     */
    private void sendStateChange(Messages.AudioState state, String url) {
        if (isRegisterStateChanged) {
            Messages.AudioPlayerStateMessage audioStateMessage = new Messages.AudioPlayerStateMessage();
            audioStateMessage.setAudioState(state);
            audioStateMessage.setUrl(url);
            mFlutterMusicApi.onPlayerStateChanged(audioStateMessage, reply -> {
            });
        }
    }


    /**
     * Replaces any previous Visualizer, captures at the largest supported size and at the maximum
     * rate, always delivers waveform data and delivers FFT data only when enableFft is true.
     */
    private void setVisualizer(int sessionId, boolean enableFft) {
        releaseVisualizer();
        //实例化可视化数据捕捉器
        mVisualizer = new Visualizer(sessionId);
        //捕获范围
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        //获取可视化数据回调
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            // Each setVisualizer call builds a new listener, so this starts again at -1 on every
            // play.
            int lastValue = -1;

            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                // The masking keeps v in 0..255, and value rescales it to 0..100; for example v =
                // 128 gives 128 / 255 * 100 = 50.2, truncated to 50.
                int v = (waveform[0] * waveform[0] + waveform[1] * waveform[1]) & 0xff;
                int value = (int) (((float) v / 255) * 100);
                // Captures whose v is within 10 of lastValue are dropped, so only larger changes
                // are sent.
                if (Math.abs(v - lastValue) < 10) {
                    return;
                }
                lastValue = value;
                mFlutterMusicApi.onVisualizerChange(createVisualizerValue(value), reply -> {
                });
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

                // For a 1024-byte capture, model has 513 slots: the loop runs 511 times, filling
                // slots 1..511 with pair magnitudes, and slot 512 ends up holding |fft[1]|.
                final double[] model = new double[fft.length / 2 + 1];
                model[0] = (byte) Math.abs(fft[1]);
                int j = 1;
                // Bins 1 .. n/2-1 are real and imaginary byte pairs from fft[2] to the end; the slot
                // after each is the real-only Nyquist bin fft[1] until the next pair fills it.
                for (int i = 2; i < fft.length; ) {
                    // Magnitude of a real and imaginary pair; for example, bytes 3 and 4 give 5.0.
                    model[j] = Math.hypot(fft[i], fft[i + 1]);
                    i += 2;
                    j++;
                    model[j] = Math.abs(fft[1]);
                }
                // The current fftFactory condenses the magnitudes into the list sent to Dart; the
                // Log.i below runs on every capture.
                List<Double> fftdata = fftFactory.makeFftData(model);
                final Messages.MusicIosFFTData iosFft = new Messages.MusicIosFFTData();
                iosFft.setFft(new ArrayList<Object>(fftdata));
                Log.i("WelrerioAudioPlayerPlugin", "onFftDataCapture:  fftdata: " + fftdata.toString());
                mFlutterMusicApi.onIosVisualizerFftChange(iosFft, reply -> {
                });
            }
        }, Visualizer.getMaxCaptureRate(), true, enableFft);

    }

    /**
     * Can be called when no timer exists; clearing the field lets sendPositionTimer start a new
     * one.
     */
    private void stopPositionTimer() {
        if (playheadTimer != null) {
            playheadTimer.cancel();
        }
        playheadTimer = null;
    }

    // Little-endian 16-bit samples from raw bytes
    private short[] toShorts(byte[] bytes) {
        int count = bytes.length >> 1;
        short[] shorts = new short[count];
        for (int i = 0; i < count; i++) {
            int index = i * 2;
            int low = bytes[index] & 0xff;
            shorts[i] = (short) ((bytes[index + 1] & 0xff) << 8 | low);
        }
        return shorts;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        Log.d("TAG", "audio player onAttachedToEngine");
        this.pluginBinding = flutterPluginBinding;
        // Outgoing calls to Dart go through mFlutterMusicApi, and incoming calls are routed to
        // this instance by the setup call.
        mFlutterMusicApi = new Messages.WifiFlutterMusicApi(pluginBinding.getBinaryMessenger());
        Messages.LedWifiMusicApi.setup(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Passing null unregisters the handlers before the player and timers are torn down.
        Messages.LedWifiMusicApi.setup(binding.getBinaryMessenger(), null);
        release();
    }


    /**
     * Always answers through result.success: isSuccess is false when opening or preparing fails,
     * rather than reporting an error.
     */
    @Override
    public void setDataSource(Messages.MediaDataSource source, Messages.Result<Messages.SetDataResult> result) {
        enableFft = source.getEnableFft();
        playhead = 0;
        if (isRegisterPosition) {
            stopPositionTimer();
        }

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // The completion listener is attached only when the player is first created, so state
            // registration made after that point never receives completion events.
            if (isRegisterStateChanged) {
                mMediaPlayer.setOnCompletionListener(mp -> {
                    if (isRegisterPosition) {
                        stopPositionTimer();
                        mHandler.removeMessages(4);
                        // On completion, Dart receives a 0 position with the full duration and
                        // then a complete state carrying the URL of the current mDataSource.
                        mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(0, mMediaPlayer.getDuration()), reply -> {
                        });
                    }
                    sendStateChange(Messages.AudioState.complete, mDataSource.getUrl());

                });
            }
        } else {
            if (isRegisterVisualizer) {
                releaseVisualizer();
            }
            // reset returns the existing player to its idle state, which MediaPlayer requires
            // before setDataSource can be called again.
            mMediaPlayer.reset();
        }

        try {
            Uri uri = Uri.parse(source.getUrl());
            // content URIs are opened as file descriptors through the ContentResolver; any other
            // string is handed to MediaPlayer as a path or URL.
            if (uri.getScheme() != null && uri.getScheme().equals("content")) { // 媒体库文件
                ParcelFileDescriptor file = pluginBinding.getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(source.getUrl()), "r");
                mMediaPlayer.setDataSource(file.getFileDescriptor());
            } else {
                mMediaPlayer.setDataSource(source.getUrl());
            }
            // prepare blocks until the source is ready; mDataSource is updated only after it
            // succeeds, so a failed load keeps the previous one.
            mMediaPlayer.prepare();
            mDataSource = source;
            result.success(WelrerioAudioPlayerPlugin.createSetDataResult(true));
        } catch (Exception e) {
            e.printStackTrace();
            result.success(WelrerioAudioPlayerPlugin.createSetDataResult(false));
        }
    }

    @Override
    public void getAndroidCPFilePath(Messages.AndroidCPFilePath cpPath, Messages.Result<Messages.AndroidCPFilePath> result) {
        String filePath = cpPath.getFilePath();
        Messages.AndroidCPFilePath file = new Messages.AndroidCPFilePath();
        Uri uri = Uri.parse(filePath);
        if (uri.getScheme() == null || !uri.getScheme().equals("content")) {
            file.setFilePath(filePath);
            result.success(file);
        } else {
            filePath = "";
            try {
                new Thread(() -> {
                    String path = pluginBinding.getApplicationContext().getCacheDir().getAbsolutePath() + "/"
                            + System.currentTimeMillis();
                    try {
                        InputStream inputStream = pluginBinding.getApplicationContext().getContentResolver().openInputStream(uri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            System.out.println("Android O or higher");
                            Files.copy(inputStream,
                                    Paths.get(path),
                                    StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            System.out.println("Android N or lower");
                            // This branch casts the resolver stream to FileInputStream; a stream
                            // of another type throws, and the catch below answers with an empty
                            // path.
                            FileInputStream fileInputStream = (FileInputStream) inputStream;
                            FileChannel inputChannel = fileInputStream.getChannel();
                            FileOutputStream outputStream = new FileOutputStream(path);
                            FileChannel outputChannel = outputStream.getChannel();
                            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                        }
                        activity.runOnUiThread(() -> {
                            file.setFilePath(path);
                            result.success(file);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure during the copy is answered as an empty path rather than as
                        // an error.
                        activity.runOnUiThread(() -> {
                            file.setFilePath("");
                            result.success(file);
                        });
                    }
                }).start();

            } catch (Exception e) {
                file.setFilePath("");
                result.success(file);
            }
        }
    }

    @Override
    public void setFft(Messages.MusicFFT fft) {
        enableFft = fft.getEnableFft();
        if (fft.getEnableFft()) {
            int count = fft.getFftCount().intValue();
            if (count < 0) {
                count = 0;
            } else if (count > 255) {
                count = 255;
            }
            fftFactory = new FftFactory(count);
        }
    }

    @Override
    public void play() {
        sendStateChange(Messages.AudioState.play, "");
        if (isRegisterVisualizer) {
            setVisualizer(mMediaPlayer.getAudioSessionId(), enableFft);
            mVisualizer.setEnabled(true);
        }
        if (isRegisterPosition) {
            stopPositionTimer();
            sendPositionTimer();
        }
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void registerPositionListener() {
        isRegisterPosition = true;

    }

    @Override
    public void registerVisualizerListener() {
        isRegisterVisualizer = true;

    }

    @Override
    public void registerStateChangedListener() {
        isRegisterStateChanged = true;
    }


    @Override
    public void pause() {
        if (isRegisterVisualizer) {
            releaseVisualizer();
        }
        sendStateChange(Messages.AudioState.pause, "");
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (isRegisterPosition) {
                stopPositionTimer();
                mHandler.removeMessages(4);
            }
        }
    }

    @Override
    public Messages.MusicPosition getCurrentPosition() {
        return createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
    }

    @Override
    public void getMusics(Messages.Result<Messages.PlatformMusicsResponse> result) {
        ArrayList<Music> musicData = MusicDataManager.getMusicData(pluginBinding.getApplicationContext());
        ArrayList<Object> musicsList = new ArrayList<>();
        for (Music music : musicData) {
            if (music.getTime() == 0) {
                continue;
            }
            JsonObject object = new JsonObject();
            object.addProperty("singer", music.getSinger());
            object.addProperty("url", music.getUrl());
            object.addProperty("name", music.getName());
            object.addProperty("duration", music.getTime());
            musicsList.add(object.toString());
        }
        Messages.PlatformMusicsResponse response = new Messages.PlatformMusicsResponse();
        response.setMusicsJson(musicsList);
        result.success(response);
    }


    @Override
    public void seekTo(Messages.MusicPosition position) {
        // The Long position goes through toString and parseInt, so a value above Integer.MAX_VALUE
        // throws NumberFormatException.
        mMediaPlayer.seekTo(Integer.parseInt(position.getPosition().toString()));
        if (isRegisterPosition) {
            // Re-seeds the playhead on a 0.05 s grid: 12345 ms gives Math.round(246.9) = 247,
            // times 0.05 = 12.35 s; later ticks add 0.1 and round to tenths again.
            playhead = Math.round(mMediaPlayer.getCurrentPosition() / 50f) * 0.05;
        }
    }

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        stopPositionTimer();
        releaseVisualizer();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        sendStateChange(Messages.AudioState.release, "");

    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
        if (this.activity instanceof LifecycleOwner) {
            ((LifecycleOwner) this.activity).getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {

    }

    @Override
    public void onDetachedFromActivity() {
        // Removes the observer so a detached activity stops producing lifecycle callbacks.
        if (this.activity instanceof LifecycleOwner) {
            ((LifecycleOwner) this.activity).getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        sendServiceChanged(Messages.LifeState.start);
    }


    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        sendServiceChanged(Messages.LifeState.stop);
    }

    @Override
    public void convertIOSM4AToMP3(Messages.AndroidCPFilePath inputPath, Messages.Result<Messages.AndroidCPFilePath> result) {
        // MediaPlayer plays M4A as it is, so the file needs no conversion here: the same path is answered.
        result.success(inputPath);
    }

}

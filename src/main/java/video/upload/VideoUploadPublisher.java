package video.upload;

import ai.c_2;
import ai.d_2;
import ai.e_2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ij.a_2;

import flutter.upload.UploadMessages;

import java.util.Timer;
import java.util.TimerTask;

public class VideoUploadPublisher implements a_2, UploadMessages.UploadApi {

    private ai.a_2 uploader;
    private a_2.b_2 pluginBinding;

    private UploadMessages.UploadProgressApi channel;

    private Timer timer;

    private void cancelTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    // aborts the upload if no progress is reported within 30 seconds
    private void startTimeout() {
        if (timer != null) {
            cancelTimeout();
        }
        // A daemon timer, so a pending timeout never keeps the JVM from exiting; each call
        // replaces the previous timer and restarts the 30-second window.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                uploader.l(null);
                uploader.f();
                e_2 result = new e_2();
                // Code 303 is what the channel receives when the window expires.
                result.a = 303;
                result.b = "Uploading file timeout.";
                sendResult(result);
            }
        }, 30 * 1000);
    }
    @Override
    public void uploadVideo(UploadMessages.FileUploadModel message) {
        if (uploader == null) {
            // The uploader and its listener are built once and reused for later uploads.
            uploader = new ai.a_2(pluginBinding.a(), "independence_android");
            c_2 listener = new c_2() {
                @Override
                public void a(e_2 result) {
                    Log.i("uploadVideo", "上传完成 code:" + result.a + " videoURL: " + result.d);
                    sendResult(result);
                }

                @Override
                public void b(long uploaded, long totalSize) {
                    // Integer percentage, e.g. 512 of 2048 bytes gives 25; a totalSize of 0 throws
                    // ArithmeticException.
                    int totalSecond = (int) (uploaded * 100 / totalSize);
                    Log.i("uploadVideo", "progress : " + totalSecond);
                    // Every progress report restarts the timeout.
                    startTimeout();
                    UploadMessages.UploadProgressMessage progressMessage = new UploadMessages.UploadProgressMessage();
                    progressMessage.setUploadBytes(uploaded);
                    progressMessage.setTotalBytes(totalSize);
                    channel.uploadProgress(progressMessage, v -> {});
                }
            };
            uploader.m(listener);
        }
        d_2 param = new d_2();
        param.a = message.getSignature();
        param.b = message.getVideoPath();
        param.e = message.getEnableHttps();
        param.f = message.getFileName();
        param.c = message.getCoverPath();
        param.d = message.getEnableResume();
        startTimeout();
        Log.i("uploadVideo", "publishVideo path: " + param.b);
        int code = uploader.j(param);
        // On a nonzero start code only the timer is cancelled; no completion message is sent.
        if (code != 0) {
            Log.i("uploadVideo", "上传失败 code: " + code);
            cancelTimeout();
        }
    }

    private void sendResult(e_2 result) {
        // Cancelling first keeps a pending timeout from reporting a second result.
        cancelTimeout();
        final UploadMessages.UploadCompletedMessage message = new UploadMessages.UploadCompletedMessage();
        message.setRetCode((long) result.a);
        String videoURL = result.d;
        // Null URL, id and cover fields are sent as empty strings; descMsg is passed unchanged.
        if (videoURL == null) {
            videoURL = "";
        }
        message.setVideoURL(videoURL);
        String videoId = result.c;
        if (videoId == null) {
            videoId = "";
        }
        message.setVideoId(videoId);
        message.setDescMsg(result.b);
        String coverURL = result.e;
        if (coverURL == null) {
            coverURL = "";
        }
        message.setCoverURL(coverURL);
        // Posted to the main looper because Flutter channel calls must run on the platform main
        // thread, while results may arrive on the timer or uploader threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.uploadCompleted(message, v -> {});
            }
        });
    }

    @Override
    public void onAttachedToEngine(a_2.b_2 binding) {
        pluginBinding = binding;
        channel = new UploadMessages.UploadProgressApi(binding.b());
        UploadMessages.UploadApi.setup(binding.b(), this);
    }

    @Override
    public void onDetachedFromEngine(a_2.b_2 binding) {
        pluginBinding = null;
        channel = null;
    }
}

/*
 * Runs video uploads for a Flutter app and reports their progress and results back to Dart.
 * Attaching to the engine stores the binding, creates the outgoing progress channel, and registers
 * this object to handle incoming upload calls. Each setUploadData call starts a publish on one
 * shared uploader and arms a 30-second timer. Each progress event re-arms the timer, so the upload
 * is abandoned only after 30 seconds with no progress. Completion, a failed start or the timer all
 * go through sendResult, which cancels the timer and posts the message on the main looper.
 */
package video.upload;

import com.tencent.ugc.TXUGCPublish;
import com.tencent.ugc.TXUGCPublishTypeDef;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import flutter.upload.UploadMessages;

import java.util.Timer;
import java.util.TimerTask;

public class VideoUploadPublisher implements FlutterPlugin, UploadMessages.UploadApi {

    private TXUGCPublish uploader;
    private FlutterPluginBinding pluginBinding;

    private UploadMessages.UploadProgressApi channel;

    private Timer timer;

    /**
     * Safe to call when no timer is armed; clearing the field lets startTimeout tell whether one
     * exists.
     */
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
        // The timer thread is a daemon, and the task runs on that thread rather than the main one;
        // sendResult later moves delivery to the main looper.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The listener is cleared before cancelling, so the timeout's result is the one
                // delivered for this upload.
                uploader.setListener(null);
                uploader.canclePublish();
                TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
                result.retCode = 303;
                result.descMsg = "Uploading file timeout.";
                sendResult(result);
            }
        }, 30 * 1000);
    }
    @Override
    public void setUploadData(UploadMessages.FileUploadModel message) {
        if (uploader == null) {
            // The uploader and its listener are created only on the first call and reused
            // afterwards. This needs pluginBinding, so it works only after onAttachedToEngine.
            uploader = new TXUGCPublish(pluginBinding.getApplicationContext(), "independence_android");
            TXUGCPublishTypeDef.ITXVideoPublishListener listener = new TXUGCPublishTypeDef.ITXVideoPublishListener() {
                @Override
                public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
                    Log.i("uploadVideo", "上传完成 code:" + result.retCode + " videoURL: " + result.videoURL);
                    sendResult(result);
                }

                @Override
                public void onPublishProgress(long uploaded, long totalSize) {
                    // The percent is used only for logging: 512 of 2048 bytes gives 25. A
                    // totalSize of zero makes this long division throw ArithmeticException.
                    int percent = (int) (uploaded * 100 / totalSize);
                    Log.i("uploadVideo", "progress : " + percent);
                    // Re-arming on each progress event resets the 30-second window.
                    startTimeout();
                    UploadMessages.UploadProgressMessage progressMessage = new UploadMessages.UploadProgressMessage();
                    progressMessage.setUploadBytes(uploaded);
                    progressMessage.setTotalBytes(totalSize);
                    // Posted like the result: progress comes on the uploader's thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (channel != null) {
                            channel.getUploadProgress(progressMessage, v -> {});
                        }
                    });
                }
            };
            uploader.setListener(listener);
        }
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.signature = message.getSignature();
        param.videoPath = message.getVideoPath();
        param.enableHttps = message.getEnableHttps();
        param.fileName = message.getFileName();
        param.coverPath = message.getCoverPath();
        param.enableResume = message.getEnableResume();
        // The timer is armed before publishing, so a started upload that never reports progress
        // still ends within 30 seconds.
        startTimeout();
        Log.i("uploadVideo", "publishVideo path: " + param.videoPath);
        int code = uploader.publishVideo(param);
        // A nonzero start code cancels the timer and completes with that code.
        if (code != 0) {
            Log.i("uploadVideo", "上传失败 code: " + code);
            cancelTimeout();
            TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
            result.retCode = code;
            result.descMsg = "Uploading file not started.";
            sendResult(result);
        }
    }

    private void sendResult(TXUGCPublishTypeDef.TXPublishResult result) {
        // Cancelling first stops the timer from producing a second result after this one.
        cancelTimeout();
        final UploadMessages.UploadCompletedMessage message = new UploadMessages.UploadCompletedMessage();
        message.setRetCode((long) result.retCode);
        String videoURL = result.videoURL;
        // A null video URL, id or cover URL becomes an empty string; descMsg is passed on
        // unchanged.
        if (videoURL == null) {
            videoURL = "";
        }
        message.setVideoURL(videoURL);
        String videoId = result.videoId;
        if (videoId == null) {
            videoId = "";
        }
        message.setVideoId(videoId);
        message.setDescMsg(result.descMsg);
        String coverURL = result.coverURL;
        if (coverURL == null) {
            coverURL = "";
        }
        message.setCoverURL(coverURL);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The engine may have detached since.
                if (channel != null) {
                    channel.getUploadCompleted(message, v -> {});
                }
            }
        });
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        pluginBinding = binding;
        // Outgoing channel for progress and completion messages. The next line registers this
        // object to handle incoming UploadApi calls.
        channel = new UploadMessages.UploadProgressApi(binding.getBinaryMessenger());
        UploadMessages.UploadApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // With channel cleared, any runnable already posted skips sending.
        pluginBinding = null;
        channel = null;
    }
}

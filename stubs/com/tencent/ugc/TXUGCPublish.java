/*
 * Stand-in for the Tencent Cloud VOD upload module (TXUGCPublish; the cloud service can't be had): a small working
 * replacement that posts the video, then the cover, to the upload server at SERVER_URL (a setting; nothing is fixed),
 * authorised by the signature, reporting the bytes really sent. The server answers each file with JSON {id, url}.
 */
package com.tencent.ugc;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class TXUGCPublish {
    /** The upload server's URL; set by whoever points the app at it. */
    public static volatile String SERVER_URL;

    private final String customKey;
    private volatile TXUGCPublishTypeDef.ITXVideoPublishListener listener;
    private volatile boolean cancelled;

    public TXUGCPublish(Context context, String customKey) {
        this.customKey = customKey;
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        this.listener = listener;
    }

    public void canclePublish() {
        cancelled = true;
    }

    /** Starts the upload on its own thread: 0 when started, -1 without a signature, server or readable video. */
    public int publishVideo(TXUGCPublishTypeDef.TXPublishParam param) {
        // Only signature, videoPath, coverPath and fileName are read. The Tencent module can
        // resume an interrupted upload when enableResume is set, but here enableResume and
        // enableHttps change nothing, so a second try sends every byte again.
        File video = new File(param.videoPath == null ? "" : param.videoPath);
        if (param.signature == null || param.signature.isEmpty() || SERVER_URL == null || !video.canRead()) {
            return -1;
        }
        File cover = param.coverPath == null || param.coverPath.isEmpty() ? null : new File(param.coverPath);
        cancelled = false;
        new Thread(() -> {
            TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
            long total = video.length() + (cover == null ? 0 : cover.length());
            try {
                JSONObject sentVideo = post(param, video, param.fileName, 0, total);
                result.videoId = sentVideo.getString("id");
                result.videoURL = sentVideo.getString("url");
                if (cover != null) {
                    result.coverURL = post(param, cover, cover.getName(), video.length(), total).getString("url");
                }
                result.descMsg = "publish success";
            } catch (Exception e) {
                result.retCode = -1;
                result.descMsg = e.toString();
            }
            TXUGCPublishTypeDef.ITXVideoPublishListener l = listener;
            if (!cancelled && l != null) {
                l.onPublishComplete(result);
            }
        }).start();
        return 0;
    }

    private JSONObject post(TXUGCPublishTypeDef.TXPublishParam param, File file, String name, long sentBefore, long total) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + "?key=" + URLEncoder.encode(customKey, "UTF-8")
                + "&name=" + URLEncoder.encode(name == null ? file.getName() : name, "UTF-8")).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", param.signature);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(file.length());
        byte[] buffer = new byte[8192];
        long sent = sentBefore;
        try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelled) {
                    throw new InterruptedException("cancelled");
                }
                out.write(buffer, 0, n);
                out.flush();
                sent += n;
                TXUGCPublishTypeDef.ITXVideoPublishListener l = listener;
                if (l != null) {
                    l.onPublishProgress(sent, total);
                }
            }
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new java.io.IOException("upload refused: " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}

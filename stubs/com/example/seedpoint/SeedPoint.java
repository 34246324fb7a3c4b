// Stands in for the in-house event-tracking SDK (com.example.seedpoint, not published): queues events with the user,
// session, common properties and extended attributes, and posts the queue as a JSON array to ServerUrl.URL.
package com.example.seedpoint;

import android.content.Context;
import android.util.Log;

import com.example.seedpoint.utils.UUIDUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeedPoint {
    private final Map<String, Object> properties = new HashMap<>();
    private final Map<String, Object> extAttrs = new HashMap<>();
    private final Map<String, Long> anchors = new HashMap<>();
    private final List<JSONObject> queue = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private String user;
    private String sessionId = UUIDUtil.uuid();

    public SeedPoint(Context context, String serviceUrl, String user) {
        if (serviceUrl != null) {
            ServerUrl.URL = serviceUrl;
        }
        this.user = user;
    }

    public Map<String, Object> createEventDuration(Long duration) {
        Map<String, Object> event = new HashMap<>();
        event.put("duration", duration);
        return event;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void push(String event, Map<String, Object> props) {
        push(event, null, props);
    }

    public void push(String event, Long duration, Map<String, Object> props) {
        String url = ServerUrl.URL;
        if (url == null) {
            throw new IllegalStateException("SeedPoint: no service URL set");
        }
        JSONObject record = new JSONObject();
        try {
            Map<String, Object> all = new HashMap<>(properties);
            all.putAll(props);
            record.put("event", event).put("time", System.currentTimeMillis()).put("session_id", sessionId)
                    .put("user", user).put("duration", duration)
                    .put("properties", new JSONObject(all)).put("ext", new JSONObject(extAttrs));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (queue) {
            queue.add(record);
        }
        sender.execute(() -> flush(url));
    }

    private void flush(String url) {
        List<JSONObject> batch;
        synchronized (queue) {
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        if (batch.isEmpty()) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() / 100 != 2) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
        } catch (Exception e) {
            // Kept for the next push.
            Log.w("SeedPoint", "upload failed: " + e);
            synchronized (queue) {
                queue.addAll(0, batch);
            }
        }
    }

    public void setAnchor(String event) {
        anchors.put(event, System.currentTimeMillis());
    }

    public void pullAnchor(String event, Map<String, Object> props) {
        Long start = anchors.remove(event);
        push(event, start == null ? null : System.currentTimeMillis() - start, props);
    }

    public void setLogin(String user) {
        this.user = user;
    }

    public void setLogout() {
        this.user = null;
    }

    public void addExtAttr(Map<String, Object> attrs) {
        extAttrs.putAll(attrs);
    }

    public void setPropertyValue(Map<String, Object> values) {
        properties.putAll(values);
    }
}

/*
 * Stand-in for the app's cloud API (the backend that the cached user info's data.webApi names),
 * which can't be had here. A small working server on loopback with its own homes, devices, groups
 * and scenes: it answers the app's POST paths as {code, msg, data}, checks the "token" header,
 * applies commands and scenes to its devices' on state, records uploaded locations, and serves
 * scene images under /img/.
 */
package cloudapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CloudApiServer {
    private final String token;
    private HttpServer server;
    private final Map<Long, JSONObject> homes = new LinkedHashMap<>();
    private final Map<Long, JSONObject> devices = new LinkedHashMap<>();
    private final Map<Long, JSONObject> groups = new LinkedHashMap<>();
    private final Map<Long, JSONObject> scenes = new LinkedHashMap<>();
    /** Paths received, in order, with their JSON bodies. */
    public final List<String> paths = new ArrayList<>();
    public final List<JSONObject> bodies = new ArrayList<>();
    /** Locations uploaded through /app/smart/location. */
    public final List<JSONObject> locations = new ArrayList<>();

    public CloudApiServer(String token) {
        this.token = token;
    }

    public CloudApiServer addHome(long homeId, String name) {
        homes.put(homeId, new JSONObject().fluentPut("homeId", homeId).fluentPut("name", name).fluentPut("status", true));
        return this;
    }

    public CloudApiServer addDevice(long homeId, long deviceId, String name, String entityType, boolean online, boolean on) {
        devices.put(deviceId, new JSONObject().fluentPut("homeId", homeId).fluentPut("deviceId", deviceId).fluentPut("name", name)
                .fluentPut("entityType", entityType).fluentPut("online", online).fluentPut("on", on));
        return this;
    }

    public CloudApiServer addGroup(long homeId, long groupId, String name, long... memberIds) {
        JSONArray members = new JSONArray();
        for (long id : memberIds) members.add(id);
        groups.put(groupId, new JSONObject().fluentPut("homeId", homeId).fluentPut("groupId", groupId).fluentPut("name", name)
                .fluentPut("members", members));
        return this;
    }

    /** A scene switches the listed devices on (positive id) or off (negative id) when triggered; a picture path starting with "/" is served here. */
    public CloudApiServer addScene(long homeId, long sceneId, String name, String scenePic, String nfcCode, long... actions) {
        JSONArray list = new JSONArray();
        for (long a : actions) list.add(a);
        scenes.put(sceneId, new JSONObject().fluentPut("homeId", homeId).fluentPut("sceneId", sceneId).fluentPut("name", name)
                .fluentPut("scenePic", scenePic).fluentPut("nfcCode", nfcCode).fluentPut("actions", list).fluentPut("runs", 0));
        return this;
    }

    public synchronized boolean isOn(long deviceId) {
        return devices.get(deviceId).getBooleanValue("on");
    }

    public synchronized int sceneRuns(long sceneId) {
        return scenes.get(sceneId).getIntValue("runs");
    }

    /** Starts on a free loopback port and returns the base URL to put in data.webApi. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/img/")) {
            sendImage(exchange, path.substring(5));
            return;
        }
        JSONObject reply;
        synchronized (this) {
            String text = new String(raw, StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
            paths.add(path);
            bodies.add(body);
            if (!token.equals(exchange.getRequestHeaders().getFirst("token"))) {
                reply = result(401, "token invalid", null);
            } else {
                reply = dispatch(path, body);
            }
        }
        send(exchange, 200, "application/json", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject dispatch(String path, JSONObject body) {
        long homeId = body.getLongValue("homeId");
        switch (path) {
            case "/app/home/list": {
                JSONArray list = new JSONArray();
                for (JSONObject home : homes.values()) {
                    int count = 0;
                    for (JSONObject d : devices.values()) if (d.getLongValue("homeId") == home.getLongValue("homeId")) count++;
                    list.add(new JSONObject(new LinkedHashMap<>(home)).fluentPut("deviceCount", count));
                }
                return result(0, "success", list);
            }
            case "/app/device/list": {
                JSONArray list = new JSONArray();
                for (JSONObject d : inHome(devices, homeId)) {
                    JSONObject entityData = new JSONObject().fluentPut("online", d.getBooleanValue("online"))
                            .fluentPut("state", d.getBooleanValue("on") ? "on" : "off");
                    list.add(new JSONObject().fluentPut("deviceId", d.get("deviceId")).fluentPut("name", d.get("name"))
                            .fluentPut("entityType", d.get("entityType")).fluentPut("entityData", entityData));
                }
                return result(0, "success", list);
            }
            case "/app/device/group/list": {
                JSONArray list = new JSONArray();
                for (JSONObject g : inHome(groups, homeId)) {
                    list.add(new JSONObject().fluentPut("groupId", g.get("groupId")).fluentPut("name", g.get("name"))
                            .fluentPut("entityType", "GROUP"));
                }
                return result(0, "success", list);
            }
            case "/app/device/relation/list": {
                JSONArray list = new JSONArray();
                for (JSONObject g : inHome(groups, homeId)) {
                    JSONArray children = new JSONArray();
                    for (Object id : g.getJSONArray("members")) children.add(new JSONObject().fluentPut("id", id));
                    list.add(new JSONObject().fluentPut("id", g.get("groupId")).fluentPut("children", children));
                }
                return result(0, "success", new JSONObject().fluentPut("group", list));
            }
            case "/app/scene/list": {
                JSONArray list = new JSONArray();
                for (JSONObject s : inHome(scenes, homeId)) {
                    list.add(new JSONObject().fluentPut("sceneId", s.get("sceneId")).fluentPut("name", s.get("name"))
                            .fluentPut("scenePic", s.getString("scenePic").startsWith("/") ? baseUrl() + s.getString("scenePic") : s.getString("scenePic")));
                }
                return result(0, "success", list);
            }
            case "/app/command/send":
                return sendCommand(body);
            case "/app/scene/trigger": {
                JSONObject scene = scenes.get(body.getLongValue("sceneId"));
                if (scene == null) return result(404, "scene not found", null);
                return result(0, "success", runScene(scene));
            }
            case "/app/smart/trigger/nfc":
                for (JSONObject s : inHome(scenes, homeId)) {
                    if (body.getString("nfcCode") != null && body.getString("nfcCode").equals(s.getString("nfcCode"))) {
                        return result(0, "success", runScene(s));
                    }
                }
                return result(0, "success", false);
            case "/app/smart/location":
                if (!body.containsKey("lat") || !body.containsKey("lon")) return result(400, "lat and lon required", null);
                locations.add(body);
                return result(0, "success", true);
            default:
                return result(404, "no such path " + path, null);
        }
    }

    private JSONObject sendCommand(JSONObject body) {
        String command = body.getString("command");
        if (!"TURN_ON".equals(command) && !"TURN_OFF".equals(command)) return result(400, "unknown command " + command, null);
        long entityId = body.getLongValue("entityId");
        List<Long> targets = new ArrayList<>();
        if ("GROUP".equals(body.getString("entityType")) && groups.containsKey(entityId)) {
            for (Object id : groups.get(entityId).getJSONArray("members")) targets.add(((Number) id).longValue());
        } else if (devices.containsKey(entityId) && devices.get(entityId).getString("entityType").equals(body.getString("entityType"))) {
            targets.add(entityId);
        } else {
            return result(404, "no " + body.getString("entityType") + " " + entityId, null);
        }
        for (long id : targets) {
            JSONObject d = devices.get(id);
            if (!d.getBooleanValue("online")) return result(1001, "device offline", null);
            d.put("on", "TURN_ON".equals(command));
        }
        return result(0, "success", true);
    }

    private boolean runScene(JSONObject scene) {
        for (Object a : scene.getJSONArray("actions")) {
            long action = ((Number) a).longValue();
            JSONObject d = devices.get(Math.abs(action));
            if (d != null && d.getBooleanValue("online")) d.put("on", action > 0);
        }
        scene.put("runs", scene.getIntValue("runs") + 1);
        return true;
    }

    private static List<JSONObject> inHome(Map<Long, JSONObject> items, long homeId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : items.values()) if (item.getLongValue("homeId") == homeId) list.add(item);
        return list;
    }

    private static JSONObject result(int code, String msg, Object data) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg).fluentPut("data", data);
    }

    public synchronized boolean received(String path) {
        return paths.contains(path);
    }

    /** A scene picture made from its name: a solid colour, as a PNG. */
    private static void sendImage(HttpExchange exchange, String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(name.hashCode() | 0xFF000000));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}

// Stand-in for the LED-detect server (an outside HTTP service that can't be had here): a small working
// replacement on loopback. It hands out sessions with one signal colour per LED point, and for each uploaded
// photo finds where the lit LED is (the box around the brightest pixels); once every point of a session has
// its photo, the detection is complete and lists every point's box.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class LedDetectServer {
    private static final int[][] SIGNAL_COLORS = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 255}};

    private final HttpServer server;
    private final Map<String, Map<Integer, List<Integer>>> boxesBySession = new HashMap<>();
    private final Map<String, Integer> pointsBySession = new HashMap<>();

    public LedDetectServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/session_id_get", this::session);
        server.createContext("/async_led_detect", this::detect);
        server.start();
    }

    /** The base address, as the app's serverAddress map gives it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void session(HttpExchange exchange) throws IOException {
        int points = Integer.parseInt(query(exchange).get("point"));
        String sessionId = "s" + (pointsBySession.size() + 1);
        pointsBySession.put(sessionId, points);
        boxesBySession.put(sessionId, new TreeMap<>());
        List<int[]> colors = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            colors.add(SIGNAL_COLORS[i % SIGNAL_COLORS.length]);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("s_id", sessionId);
        data.put("point", colors);
        reply(exchange, 0, "", data);
    }

    private synchronized void detect(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String sessionId = query.get("s_id");
        Map<Integer, List<Integer>> boxes = boxesBySession.get(sessionId);
        if (boxes == null) {
            reply(exchange, 1, "unknown session " + sessionId, null);
            return;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(filePart(exchange)));
        if (image == null) {
            reply(exchange, 2, "no image", null);
            return;
        }
        boxes.put(Integer.parseInt(query.get("idx")), brightestBox(image));
        Map<String, Object> data = new HashMap<>();
        boolean completed = boxes.size() >= pointsBySession.get(sessionId);
        data.put("completed", completed);
        if (completed) {
            List<Map<String, Object>> points = new ArrayList<>();
            boxes.forEach((idx, box) -> {
                Map<String, Object> point = new HashMap<>();
                point.put("address", idx);
                point.put("box", box);
                point.put("fake", false);
                points.add(point);
            });
            data.put("points", points);
        }
        reply(exchange, 0, "", data);
    }

    /** [left, top, right, bottom] around the pixels within 10% of the brightest one. */
    private static List<Integer> brightestBox(BufferedImage image) {
        int max = 0;
        int[] luma = new int[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int l = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                luma[y * image.getWidth() + x] = l;
                max = Math.max(max, l);
            }
        }
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int i = 0; i < luma.length; i++) {
            if (luma[i] >= max * 9 / 10) {
                int x = i % image.getWidth(), y = i / image.getWidth();
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        return Arrays.asList(left, top, right, bottom);
    }

    /** The bytes of the multipart body's one file part. */
    private static byte[] filePart(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, boundary, start);
        return Arrays.copyOfRange(body, start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String msg, Object data) throws IOException {
        Map<String, Object> response = new HashMap<>();
        response.put("code", code);
        response.put("msg", msg);
        response.put("data", data);
        byte[] bytes = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

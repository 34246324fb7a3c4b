// Stand-in for the reverse geocoder (the Tianditu geocoding service, which can't be had here): a small
// working replacement on loopback that answers a point with the nearest place of its own small table.
package standin;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers only from the four fixed places in PLACES, so any point, however far from them, gets the
 * nearest of the four by squared degree distance and never the real address a reverse geocoder
 * would give for that point.
 */
public class GeocoderServer {
    /** name, address, lat, lon */
    private static final Object[][] PLACES = {
            {"Tiananmen Square", "Dongcheng District, Beijing", 39.9087, 116.3975},
            {"The Bund", "Huangpu District, Shanghai", 31.2400, 121.4900},
            {"Canton Tower", "Haizhu District, Guangzhou", 23.1066, 113.3245},
            {"West Lake", "Xihu District, Hangzhou", 30.2460, 120.1500},
    };
    private static final Pattern POST_STR = Pattern.compile("'lon':(-?[0-9.Ee-]+),'lat':(-?[0-9.Ee-]+)");

    private final ServerSocket server;

    /** Plain HTTP/1.1 on a socket: the geocoder's query carries raw braces and quotes, as the app sends them. */
    public GeocoderServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    String requestLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    byte[] body = geocode(URLDecoder.decode(requestLine.split(" ")[1], "UTF-8"));
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                } catch (IOException e) {
                    // closed by stop(), or the client went away
                }
            }
        }, "geocoder");
        thread.setDaemon(true);
        thread.start();
    }

    /** The geocoder address, for the app's "geocoder_url" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/geocoder";
    }

    public void stop() throws IOException {
        server.close();
    }

    private static byte[] geocode(String target) {
        Map<String, Object> response = new HashMap<>();
        Matcher m = POST_STR.matcher(target);
        if (!m.find()) {
            response.put("status", "1");
            response.put("msg", "postStr needs lon and lat");
        } else {
            double lon = Double.parseDouble(m.group(1)), lat = Double.parseDouble(m.group(2));
            Object[] nearest = PLACES[0];
            for (Object[] place : PLACES) {
                if (distance(place, lat, lon) < distance(nearest, lat, lon)) {
                    nearest = place;
                }
            }
            Map<String, Object> component = new HashMap<>();
            component.put("poi", nearest[0]);
            component.put("address", nearest[1]);
            Map<String, Object> location = new HashMap<>();
            location.put("lon", lon);
            location.put("lat", lat);
            Map<String, Object> result = new HashMap<>();
            result.put("addressComponent", component);
            result.put("formatted_address", nearest[1] + " " + nearest[0]);
            result.put("location", location);
            response.put("status", "0");
            response.put("msg", "ok");
            response.put("result", result);
        }
        return new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
    }

    private static double distance(Object[] place, double lat, double lon) {
        double dLat = (double) place[2] - lat, dLon = (double) place[3] - lon;
        return dLat * dLat + dLon * dLon;
    }
}

// Stand-in for the event-tracking server (not to be had here): a collector on loopback that keeps each posted JSON event.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/** The event-tracking server (not to be had): a collector on loopback that keeps each posted JSON event. */
public class TrackingCollector implements AutoCloseable {
    private final HttpServer server;
    private final BlockingQueue<org.json.JSONObject> events = new LinkedBlockingQueue<>();

    public TrackingCollector() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                JSONArray batch = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.getJSONObject(i));
                }
                exchange.sendResponseHeaders(200, -1);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    public org.json.JSONObject next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    public org.json.JSONObject poll() {
        return events.poll();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

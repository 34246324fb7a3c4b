/*
 * Checks the video upload plugin end to end. The Dart side's setUploadData on NativeUploadApi
 * starts an upload of the file to TXUGCPublish.SERVER_URL. Progress and the final result come back
 * through the getUploadProgress and getUploadCompleted handlers of ZGFileUploadApi, which the test
 * registers in place of Dart. A local HttpServer plays the collector, a missing file ends at once
 * with code -1, and a result still pending when the engine is destroyed is never delivered.
 */
package flutter.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.ugc.TXUGCPublish;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadPublisherTest {
    @Test
    public void uploadSendsRisingProgressThenTheCollectorsVideoId() throws Exception {
        // The upload collector on loopback: a signed POST is kept under a new id.
        List<byte[]> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the server
        // URL.
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", exchange -> {
            // Every body is recorded, but only a request whose Authorization header is exactly
            // sig-1 gets 200; any other request gets 403. sig-1 is the signature upload() sends.
            boolean signed = "sig-1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            received.add(exchange.getRequestBody().readAllBytes());
            // Ids follow arrival order, so the first POST is answered with id vid-1 and a url
            // ending in /1.
            byte[] body = ("{\"id\":\"vid-" + received.size() + "\",\"url\":\"http://cdn/" + received.size() + "\"}").getBytes();
            exchange.sendResponseHeaders(signed ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        collector.start();
        // The context at / catches every path, so the /vod suffix still reaches the handler.
        TXUGCPublish.SERVER_URL = "http://127.0.0.1:" + collector.getAddress().getPort() + "/vod";
        byte[] video = new byte[100_000];
        // A seed of 1 makes the 100000 bytes the same on every run.
        new java.util.Random(1).nextBytes(video);
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), video);

        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        BinaryMessenger dart = engine.getDartExecutor().getDartMessenger();
        List<Long> progress = new CopyOnWriteArrayList<>();
        List<Thread> progressThreads = new CopyOnWriteArrayList<>();
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.ZGFileUploadApi.getUploadProgress", UploadMessages.UploadProgressApi.getCodec())
                .setMessageHandler((message, reply) -> {
                    // Each progress message is a list whose first element is the
                    // UploadProgressMessage; its uploadBytes and the thread that handled it are
                    // kept for the checks below.
                    progress.add((Long) ((UploadMessages.UploadProgressMessage) ((List<?>) message).get(0)).toMap().get("uploadBytes"));
                    progressThreads.add(Thread.currentThread());
                    reply.reply(null);
                });
        // The completion handler is registered before the upload starts, so no completion can be
        // missed.
        List<Map<String, Object>> completed = completions(dart);

        upload(dart, file.getPath());

        // Polls for at most 500 rounds of 20 ms, about 10 seconds, idling the main looper each
        // round because posted results run only when the test idles it. If nothing came,
        // completed.get(0) throws and the test fails.
        for (int i = 0; i < 500 && completed.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        collector.stop(0);
        assertEquals(0L, completed.get(0).get("retCode"));
        assertEquals("vid-1", completed.get(0).get("videoId"));
        assertArrayEquals(video, received.get(0));
        assertTrue(progress.size() > 1);
        // Progress must rise strictly: two reports with the same byte count fail, and the last
        // report must be the full 100000.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(video.length, (long) progress.get(progress.size() - 1));
        // Like the result, progress reaches the Dart side on the main thread.
        for (Thread thread : progressThreads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void anUploadThatCannotStartCompletesWithItsCode() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        BinaryMessenger dart = engine.getDartExecutor().getDartMessenger();
        List<Map<String, Object>> completed = completions(dart);

        // The chosen video is gone, so the uploader refuses to start.
        upload(dart, new File("target", "gone.mp4").getPath());
        // A single idle must be enough, so the refused start has to post its completion straight
        // to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed.size());
        assertEquals(-1L, completed.get(0).get("retCode"));
        // Its result still pending, the engine goes: nothing is sent and nothing fails.
        upload(dart, new File("target", "gone.mp4").getPath());
        // The completion is already posted, but the looper runs only after destroy, so the handler
        // must never see it.
        engine.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed.size());
    }

    private static List<Map<String, Object>> completions(BinaryMessenger dart) {
        List<Map<String, Object>> completed = new CopyOnWriteArrayList<>();
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.ZGFileUploadApi.getUploadCompleted", UploadMessages.UploadProgressApi.getCodec())
                .setMessageHandler((message, reply) -> {
                    completed.add(((UploadMessages.UploadCompletedMessage) ((List<?>) message).get(0)).toMap());
                    reply.reply(null);
                });
        return completed;
    }

    /** The Dart side's setUploadData for a video file, signed "sig-1". */
    private static void upload(BinaryMessenger dart, String videoPath) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("signature", "sig-1");
        fields.put("videoPath", videoPath);
        fields.put("enableResume", false);
        fields.put("enableHttps", false);
        fields.put("fileName", "clip.mp4");
        UploadMessages.FileUploadModel model = UploadMessages.FileUploadModel.fromMap(fields);
        Object[] reply = new Object[1];
        // The message is a one-element list holding the model, encoded with UploadApi's codec so
        // the model type can be written.
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.NativeUploadApi.setUploadData", UploadMessages.UploadApi.getCodec())
                .send(new ArrayList<>(Collections.singletonList(model)), r -> reply[0] = r);
        // reply[0] must be set during send, and a reply map with a result key counts as success.
        // If no reply came, this line throws a NullPointerException.
        assertTrue(((Map<?, ?>) reply[0]).containsKey("result"));
    }
}

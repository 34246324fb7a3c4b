/*
 * Checks the uritofile plugin's fromUri call. A content URI must be resolved through a content
 * provider to a file whose bytes match the original, and a URI of another scheme is refused with
 * URI_NOT_SUPPORTED. MediaProvider, registered under the media.test authority, answers every query
 * with the temp file's path.
 */
package uritofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.haptics.VibratePluginTest;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriToFilePluginTest {
    /**
     * The field is static so the provider instance Robolectric creates can read the file the test
     * made; it must be set before the plugin queries.
     */
    static File media;

    /** A media provider whose one row's DATA column names a file on disk. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes whatever columns the caller asks for, but addRow supplies one
            // value. MatrixCursor therefore throws unless exactly one column is requested, and a
            // null projection fails in the constructor.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {media.getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return "video/mp4"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentUriComesBackAsAFileWithTheSameBytes() throws Exception {
        media = File.createTempFile("clip", ".mp4");
        // (byte) 0xff is -1, so the copy must keep a byte outside the ASCII range intact.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 42};
        Files.write(media.toPath(), bytes);
        // The authority matches the host of the content URI below. The path video/17 is never read
        // by query.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);

        Object[] reply = VibratePluginTest.invoke(engine.getDartExecutor().getDartMessenger(), "in.lazymanstudios.uritofile/helper",
                "fromUri", Collections.singletonMap("uriString", "content://media.test/video/17"));
        assertEquals("success", reply[0]);
        // reply[1] is the path of the resulting file, which must hold the same five bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File((String) reply[1]).toPath()));
        // For an https URI, the outcome slot carries the error code instead of success.
        assertEquals("URI_NOT_SUPPORTED", VibratePluginTest.invoke(engine.getDartExecutor().getDartMessenger(),
                "in.lazymanstudios.uritofile/helper", "fromUri", Collections.singletonMap("uriString", "https://x/y"))[0]);
    }
}

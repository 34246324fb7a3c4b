package flutter.charbitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.haptics.VibratePluginTest;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitTextPluginTest {
    @Test
    public void letterAAtSize12ComesBackAsTwelveColumnsOfItsPixels() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        Map<String, Object> args = new HashMap<>();
        args.put("char", "A");
        args.put("size", 12);
        Object[] reply = VibratePluginTest.invoke(engine.getDartExecutor().getDartMessenger(), "bit_text", "getCharDataByBitmap", args);
        assertEquals("success", reply[0]);
        Map<?, ?> columns = (Map<?, ?>) reply[1];
        assertEquals(12, columns.size());
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                rows.append(((byte[]) columns.get(x))[y] == 1 ? '#' : '.');
            }
            rows.append('\n');
        }
        // An "A": a narrow apex, a full crossbar below it and two separate legs at the bottom.
        String[] ink = rows.toString().replaceAll("(?m)^\\.{12}\n", "").split("\n");
        assertTrue(ink[0].matches("\\.*#{1,2}\\.*"));
        assertTrue(Arrays.stream(ink).anyMatch(row -> row.matches("\\.*#{4,}\\.*")));
        assertTrue(ink[ink.length - 1].matches("\\.*#+\\.+#+\\.*"));
    }
}

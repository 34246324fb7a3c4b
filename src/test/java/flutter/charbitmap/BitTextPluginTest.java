/*
 * Checks the bit_text channel's getCharDataByBitmap, which renders one character at a given size.
 * It returns a map from column x to that column's bytes, one byte per row, set to 1 where there is
 * ink. Native graphics mode makes the text really rasterise. The test redraws the map as rows of #
 * and . and checks the shape of an A at sizes 12 and 24.
 */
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
    public void letterAComesBackAsOneColumnOfItsPixelsPerPointOfItsSize() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        for (int size : new int[] {12, 24}) {
            Map<String, Object> args = new HashMap<>();
            args.put("char", "A");
            args.put("size", size);
            // As used here, invoke gives the outcome in slot 0 and the result in slot 1.
            Object[] reply = VibratePluginTest.invoke(engine.getDartExecutor().getDartMessenger(), "bit_text", "getCharDataByBitmap", args);
            assertEquals("success", reply[0]);
            Map<?, ?> columns = (Map<?, ?>) reply[1];
            assertEquals(size, columns.size());
            StringBuilder rows = new StringBuilder();
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Each column's array is indexed by y up to size - 1, so every column must
                    // hold at least size bytes.
                    rows.append(((byte[]) columns.get(x))[y] == 1 ? '#' : '.');
                }
                rows.append('\n');
            }
            // An "A" as large as the size: a narrow apex, a full crossbar below it and two separate legs at the bottom.
            String[] ink = rows.toString().replaceAll("(?m)^\\.+\n", "").split("\n");
            // size / 6 is integer division, which allows at most 2 ink pixels in the top row at
            // size 12 and 4 at size 24.
            assertTrue(ink[0].matches("\\.*#{1," + size / 6 + "}\\.*"));
            assertTrue(Arrays.stream(ink).anyMatch(row -> row.matches("\\.*#{4,}\\.*")));
            // The bottom ink row needs two runs of # with at least one dot between them.
            assertTrue(ink[ink.length - 1].matches("\\.*#+\\.+#+\\.*"));
        }
    }
}

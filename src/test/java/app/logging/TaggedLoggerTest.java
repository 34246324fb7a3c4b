/*
 * Checks that TaggedLogger logs under its tag, puts its prefixes in front of each message as
 * "[a,b] ", and maps info and error to the matching Android log levels, read back from ShadowLog.
 */
package app.logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TaggedLoggerTest {

    @Test
    public void logsUnderItsTagWithThePrefixes() {
        TaggedLogger logger = new TaggedLogger("Scanner", "a", "b");
        logger.info("found %d", 3);
        // A lone "%" would make String.format throw, so the expected text shows that a message
        // without arguments is logged as written.
        logger.error("100%");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Scanner");
        assertEquals("[a,b] found 3", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("[a,b] 100%", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
    }
}

/*
 * Writes each message at debug level through android.util.Log.
 */
package logging;

import android.util.Log;

/**
 * Debug log lines under the caller's tag.
 */
public class AppLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}

// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): hands the
// library's log lines to the app's handler.
package no.nordicsemi.android.mesh.logger;

public class MeshLogger {
    private static LogHandler handler;

    public interface LogHandler {
        void log(int priority, String tag, String message);
    }

    public static void setLogHandler(LogHandler logHandler) {
        handler = logHandler;
    }

    public static void log(int priority, String tag, String message) {
        if (handler != null) handler.log(priority, tag, message);
    }
}

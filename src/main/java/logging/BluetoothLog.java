package logging;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * 日志打印
 */

public class BluetoothLog {

    /**
     * if true, every message is also written to the log file
     */
    public static boolean enabled;

    /**
     * debug log info.the log level is DEBUG;
     * if {@link #enabled }is true, the log will print in log files
     */
    public static int debug(String msg) {
        writeToFile(msg);
        return Log.d("TelinkBluetoothSDK", msg);
    }

    /**
     * debug log info with a throwable.the log level is DEBUG;
     * if {@link #enabled }is true, the message and the stack trace will print in log files
     */
    public static int debugWithThrowable(String msg, Throwable tr) {
        writeToFile(msg);
        // The stack trace goes to the file as a separate entry after the message.
        writeToFile(stackTraceOf(tr));
        return Log.d("TelinkBluetoothSDK", msg, tr);
    }

    /**
     * return stack trace of an exception as text.
     */
    public static String stackTraceOf(Throwable tr) {
        return Log.getStackTraceString(tr);
    }


    public static int warn(String msg) {
        writeToFile(msg);
        return Log.w("TelinkBluetoothSDK", msg);
    }

    private static BufferedWriter writer;

    /**
     * writes the message to the log file if {@link #enabled } is true
     */
    private static void writeToFile(String msg) {
        // Flushes after every line so the file holds each message as soon as it is logged; an
        // IOException is printed and dropped, so logging never throws it.
        if (enabled) {

            try {
                writer.write(msg);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

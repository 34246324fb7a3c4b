/*
 * Captures uncaught crashes to disk and later forwards them through the Flutter side.
 * providePlatformPlugin adds the object to an engine, and that engine's attach call installs it as
 * the process-wide default uncaught exception handler, sets the crash directory under the app's
 * files dir and opens the "magichome/AnalyticsServer" channel. A crash writes one timestamp-named
 * file and ends the process; a later channel call reads, deletes and forwards each stored file.
 * Both paths share crashDir, so nothing is stored or reported before the engine attach has run.
 */
package com.welrerio.magichome2.server.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.HandlerCompat;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.welvinix.plugin.WelvinixPlugin;
import service.CommandHandler;

/**
 * Writes each uncaught exception to a file in the crash directory. On a "reportCrashInfo" call
 * from Flutter, it sends the stored files to WelvinixPlugin as "nativeCrash" events.
 */
@Keep
public class AnalyticsServer implements CommandHandler, FlutterPlugin, Thread.UncaughtExceptionHandler, MethodChannel.MethodCallHandler {

    private FlutterPluginBinding pluginBinding;
    private MethodChannel methodChannel;

    private File crashDir;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {

        // Replaces the previous default handler without keeping it, so uncaught exceptions reach
        // only this class.
        Thread.setDefaultUncaughtExceptionHandler(this);

        this.pluginBinding = binding;

        crashDir = new File(pluginBinding.getApplicationContext().getFilesDir().getAbsoluteFile(), "/crash");

        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "magichome/AnalyticsServer");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        pluginBinding = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Method names other than "reportCrashInfo" are answered as not implemented.
        switch (call.method) {
            // Replies success at once; the files are read and forwarded later on a background
            // thread, so the caller learns nothing of the outcome.
            case "reportCrashInfo":
                reportCrashInfo();
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    private void reportCrashInfo() {
        // listFiles gives null when the path is not a readable directory, so an absent or
        // unreadable folder means there is nothing to report.
        if (!crashDir.exists() || crashDir.listFiles() == null) {
            return;
        }

        new Thread(() -> {
            try {
                File[] files = crashDir.listFiles();
                Objects.requireNonNull(files);
                for (File file : files) {

                    FileInputStream is = new FileInputStream(file);

                    byte[] sample = new byte[is.available()];

                    is.read(sample);
                    is.close();

                    // Each file is deleted right after it is read and before its report is posted,
                    // so a report dropped later is not sent again.
                    file.delete();

                    final Map<String, Object> report = new HashMap<>();
                    // A file named 12345 that holds trace T yields "time: 12345\nstack: T"; the
                    // name is the crash time in milliseconds, set by uncaughtException.
                    report.put("fail_reason", "time: " + file.getName() + "\n" + "stack: " + new String(sample, StandardCharsets.UTF_8));

                    // Each report is posted separately to the main looper, and the plugin lookup
                    // and call run there.
                    Handler uiHandler = HandlerCompat.createAsync(Looper.getMainLooper());
                    uiHandler.post(() -> {
                        WelvinixPlugin welvinixPlugin = (WelvinixPlugin) pluginBinding.getFlutterEngine().getPlugins().get(WelvinixPlugin.class);
                        // With no WelvinixPlugin instance found, this report is dropped silently.
                        if (welvinixPlugin == null) {
                            return;
                        }

                        // Pushes a "nativeCrash" event with a null second argument and the report
                        // as the third; all three result callbacks ignore the outcome.
                        welvinixPlugin.onMethodCall(new MethodCall("push", Arrays.asList("nativeCrash", null, report)), new MethodChannel.Result() {
                            @Override
                            public void success(@Nullable Object result) {
                            }

                            @Override
                            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

                            }

                            @Override
                            public void notImplemented() {

                            }
                        });
                    });
                }
            } catch (Exception e) {
                // An error on one file stops the loop and leaves the unread files on disk for a
                // later call.
                e.printStackTrace();
            }
        }).start();
    }

    public void pushEvent() {
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // Adding the plugin triggers onAttachedToEngine, which installs the crash handler and the
        // channel.
        flutterEngine.getPlugins().add(this);
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        try {
            StringWriter stringWriter = new StringWriter();

            PrintWriter writer = new PrintWriter(stringWriter);

            e.printStackTrace(writer);
            writer.println();

            Throwable cause = e;
            while ((cause = cause.getCause()) != null) {
                cause.printStackTrace(writer);
            }

            String crashSample = stringWriter.toString();

            writer.close();

            if (!crashDir.exists()) {
                crashDir.mkdirs();
            }

            // The name is the current time in milliseconds; because the file is opened in append
            // mode, two crashes in the same millisecond go into one file.
            File crashFile = new File(crashDir.getAbsoluteFile(), "/" + System.currentTimeMillis());
            FileOutputStream os = new FileOutputStream(crashFile, true);

            os.write(crashSample.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The process is ended after the write whether or not the write succeeded; System.exit
        // runs only if the kill has not already stopped it.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }
}

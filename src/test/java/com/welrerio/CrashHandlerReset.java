/*
 * Clears the process-wide default uncaught-exception handler when each test starts and again when
 * it finishes. It takes effect only when the test run registers it as a RunListener.
 */
package com.welrerio;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The app's AnalyticsServer, registered by every started main screen, ends the process on any
 * uncaught exception; each test starts without it, so a late background failure of one test can't
 * end the whole run.
 */
public class CrashHandlerReset extends RunListener {
    @Override
    public void testStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Override
    public void testFinished(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}

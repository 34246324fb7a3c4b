/*
 * Static holder for the Application; get returns null until attach has run.
 */
package startup;

import android.app.Application;

/**
 * Keeps the application from its first moment (App.attachBaseContext), before onCreate runs.
 */
public class ContextHolder {
    private static Application application;

    public static void attach(Application app) {
        application = app;
    }

    public static Application get() {
        return application;
    }
}

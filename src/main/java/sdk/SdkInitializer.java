/*
 * A process-wide flag that init turns true; nothing here turns it back.
 */
package sdk;

import android.content.Context;

/**
 * The app-wide "SDK initialized" flag: App.onCreate sets it; the AP wizard and dialogs read it.
 */
public class SdkInitializer {
    public static boolean initialized = false;

    public static void init(Context context) {
        initialized = true;
    }
}

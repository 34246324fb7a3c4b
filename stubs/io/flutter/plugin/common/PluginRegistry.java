// Stands in for the Flutter engine: PluginRegistry's activity listener interfaces.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Flutter's also declares UserLeaveHintListener and WindowFocusChangedListener; this stub doesn't.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}

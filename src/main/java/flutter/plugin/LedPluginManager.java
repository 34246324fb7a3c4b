/*
 * Routes jumpPlatformPage calls from Flutter to an LedWifiPlugin. The setters swap in the current
 * context and activity as the plugin is attached and detached, and each call reads whichever
 * activity is set at that moment.
 */
package flutter.plugin;

import android.app.Activity;
import android.content.Context;

import com.welrerio.wifi.flutter.ZGFlutterActivity;
import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

/**
 * Answers the control pages' host API (LedWifiApi.jumpPlatformPage) for the screen the plugin is attached to: the
 * result and timer actions go to that activity when it listens for them; any other action is unknown (code -1).
 */
public class LedPluginManager implements Messages.LedWifiApi {
    private Context context;
    private Activity activity;

    public LedPluginManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void jumpPlatformPage(Messages.PlatformPageMessage message, Messages.Result<Messages.AsyncResult> result) {
        // A Flutter screen of the app keeps its own control-pages plugin (FlutterCommonPlugin), which opens the
        // native pages: the call goes there.
        if (activity instanceof ZGFlutterActivity && ((ZGFlutterActivity) activity).getPluginManager() != null) {
            ((ZGFlutterActivity) activity).getPluginManager().getLedWifiPlugin().jumpPlatformPage(message, result);
            return;
        }
        // Elsewhere the control pages' own dispatch answers, with this activity as its listener when it listens.
        LedWifiPlugin plugin = new LedWifiPlugin();
        // If the activity does not listen, the plugin runs with no listener set.
        if (activity instanceof LedWifiPlugin.OnLedWifiPluginListener) {
            plugin.setListener((LedWifiPlugin.OnLedWifiPluginListener) activity);
        }
        plugin.jumpPlatformPage(message, result);
    }
}

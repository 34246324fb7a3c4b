/*
 * Remembers the bound messenger so that unbind clears the handler on that same messenger.
 */
package flutter.plugin;

import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

import io.flutter.plugin.common.BinaryMessenger;

/** Binds the manager to the LedWifiApi channel of one messenger, and unbinds it. */
public class ChannelBinder {
    private final LedPluginManager manager;
    private BinaryMessenger messenger;

    public ChannelBinder(LedPluginManager manager) {
        this.manager = manager;
    }

    public void bind(BinaryMessenger messenger) {
        this.messenger = messenger;
        Messages.LedWifiApi.setup(messenger, manager);
    }

    public void unbind() {
        // Calling unbind without a bind, or twice, does nothing.
        if (messenger != null) {
            Messages.LedWifiApi.setup(messenger, null);
            messenger = null;
        }
    }
}

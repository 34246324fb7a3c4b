package app.bind;

import io.flutter.plugin.common.BinaryMessenger;

public class BindCallbackHolder {

    private final BinaryMessenger callback;

    /**
     * The callback is fixed at construction and cannot be replaced afterwards.
     */
    public BindCallbackHolder(BinaryMessenger callback) {
        this.callback = callback;
    }

}

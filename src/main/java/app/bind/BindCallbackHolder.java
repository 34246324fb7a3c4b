package app.bind;

import io.flutter.plugin.common.BinaryMessenger;

public class BindCallbackHolder {

    private final BinaryMessenger binaryMessenger;

    /**
     * The messenger is fixed at construction and cannot be replaced afterwards.
     */
    public BindCallbackHolder(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

}

package app.bind;

import callback.ResultCallback;

public class BindCallbackHolder {

    private final ResultCallback callback;

    /**
     * The callback is fixed at construction and cannot be replaced afterwards.
     */
    public BindCallbackHolder(ResultCallback callback) {
        this.callback = callback;
    }

}

package app.audio.plugin;

import rj.c_2;

/**
 * Forwards events to whoever currently listens on the event channel; events are dropped while nobody listens.
 */
public class DeferredEventSink implements rj.d_2.b_2 {
    private rj.d_2.b_2 sink;

    /**
     * The sink is set on listen and cleared on cancel, so every event sent before the first listen
     * is dropped.
     */
    public DeferredEventSink(c_2 messenger, String channelName) {
        new rj.d_2(messenger, channelName).d(new rj.d_2.d_3() {
            @Override
            public void onListen(Object arguments, rj.d_2.b_2 events) {
                sink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                sink = null;
            }
        });
    }

    @Override
    public void success(Object event) {
        // The field is read once, so a cancel between the null check and the call cannot leave a
        // null sink being invoked.
        rj.d_2.b_2 sink = this.sink;
        if (sink != null) sink.success(event);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        rj.d_2.b_2 sink = this.sink;
        if (sink != null) sink.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void endOfStream() {
        rj.d_2.b_2 sink = this.sink;
        if (sink != null) sink.endOfStream();
    }
}

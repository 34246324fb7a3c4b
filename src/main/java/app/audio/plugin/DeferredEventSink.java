/*
 * Wraps an EventChannel so callers get a sink that exists from construction on. The channel's
 * stream handler stores the listener's sink on listen and clears it on cancel. Each forwarding
 * method reads that field once and forwards only while a listener is set.
 */
package app.audio.plugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * Forwards events to whoever currently listens on the event channel; events are dropped while nobody listens.
 */
public class DeferredEventSink implements EventChannel.EventSink {
    /**
     * Set by onListen and cleared by onCancel; null means nobody listens, so events are dropped.
     */
    private EventChannel.EventSink sink;

    public DeferredEventSink(BinaryMessenger messenger, String channelName) {
        new EventChannel(messenger, channelName).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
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
        // The field is copied into a local, so a cancel between the check and the call cannot hand
        // a null to the call. The other two methods do the same.
        EventChannel.EventSink sink = this.sink;
        if (sink != null) sink.success(event);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        EventChannel.EventSink sink = this.sink;
        if (sink != null) sink.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void endOfStream() {
        EventChannel.EventSink sink = this.sink;
        if (sink != null) sink.endOfStream();
    }
}

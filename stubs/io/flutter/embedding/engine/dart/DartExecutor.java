// Stands in for the Flutter engine: DartExecutor, an in-process BinaryMessenger between the app and a Dart side that tests play.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages delivered synchronously on the sender's thread. The app's side (this executor) sends to handlers set
 * on getDartMessenger(), and that messenger sends to the handlers the app set here; with no handler on the other
 * side the reply is null.
 */
public class DartExecutor implements BinaryMessenger {
    private final Side app = new Side();
    private final Side dart = new Side();

    public DartExecutor() {
        app.peer = dart;
        dart.peer = app;
    }

    /** No Dart VM runs here: the Dart side is played through getDartMessenger(). */
    public void executeDartEntrypoint(DartEntrypoint entrypoint, List<String> entrypointArgs) {
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart side's messenger: it sends to the app's handlers and holds the Dart-side handlers. */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        app.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        app.setMessageHandler(channel, handler);
    }

    // The receiver gets a fresh buffer holding the bytes before the sent buffer's position, positioned at 0.
    private static ByteBuffer hand(ByteBuffer sent) {
        if (sent == null) {
            return null;
        }
        ByteBuffer bytes = sent.duplicate();
        bytes.flip();
        ByteBuffer received = ByteBuffer.allocateDirect(bytes.remaining());
        received.put(bytes);
        received.flip();
        return received;
    }

    private static class Side implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private Side peer;

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler;
            synchronized (peer.handlers) {
                handler = peer.handlers.get(channel);
            }
            if (handler == null) {
                if (callback != null) callback.reply(null);
                return;
            }
            handler.onMessage(hand(message), reply -> {
                if (callback != null) callback.reply(hand(reply));
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            synchronized (handlers) {
                if (handler == null) {
                    handlers.remove(channel);
                } else {
                    handlers.put(channel, handler);
                }
            }
        }
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}

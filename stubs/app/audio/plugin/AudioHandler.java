// Stands in for just_audio's Android handler (a published Flutter plugin, not on the registries): the calls of the
// "com.example.just_audio.methods" channel, each player a MediaPlayer whose events go out through a DeferredEventSink.
package app.audio.plugin;

import android.content.Context;
import android.media.MediaPlayer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AudioHandler implements MethodChannel.MethodCallHandler {
    private final BinaryMessenger messenger;
    private final Map<String, MediaPlayer> players = new HashMap<>();
    private final Map<String, DeferredEventSink> events = new HashMap<>();

    /**
     * The context is dropped in this stub, while just_audio's handler keeps the application
     * context to build its players.
     */
    public AudioHandler(Context context, BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String id = call.argument("id");
        switch (call.method) {
            case "init":
                if (players.containsKey(id)) {
                    result.error("exists", "A player " + id + " is already there", null);
                    return;
                }
                players.put(id, new MediaPlayer());
                events.put(id, new DeferredEventSink(messenger, "com.example.just_audio.events." + id));
                result.success(null);
                break;
            case "disposePlayer":
                dispose(id);
                result.success(new HashMap<String, Object>());
                break;
            case "disposeAllPlayers":
                dispose();
                result.success(new HashMap<String, Object>());
                break;
            default:
                result.notImplemented();
        }
    }

    private void dispose(String id) {
        MediaPlayer player = players.remove(id);
        if (player != null) {
            player.release();
        }
        DeferredEventSink sink = events.remove(id);
        if (sink != null) {
            sink.endOfStream();
        }
    }

    public void dispose() {
        for (String id : players.keySet().toArray(new String[0])) {
            dispose(id);
        }
    }
}

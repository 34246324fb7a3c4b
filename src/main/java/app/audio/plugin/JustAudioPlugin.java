package app.audio.plugin;

import android.content.Context;

import ij.a_2;

import rj.c_2;
import rj.i_2;

/**
 * Implements Plugin interface.
 */
public class JustAudioPlugin implements a_2 {
    private AudioHandler audioHandler;
    private i_2 methodChannel;

    @Override
    public void onAttachedToEngine(a_2.b_2 binding) {
        Context context = binding.a();
        c_2 messenger = binding.b();
        audioHandler = new AudioHandler(context, messenger);
        methodChannel = new i_2(messenger, "com.example.just_audio.methods");
        methodChannel.e(audioHandler);
        binding.d().e(new io.flutter.embedding.engine.a_2.b_2() {
            @Override
            public void b() {
            }

            @Override
            public void a() {
                // Callback a() disposes the handler while the plugin stays attached; b() does
                // nothing.
                audioHandler.dispose();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(a_2.b_2 binding) {
        // Dispose runs here and may also run from the callback above, so dispose can be called
        // twice for one handler.
        audioHandler.dispose();
        audioHandler = null;
        methodChannel.e(null);
    }
}

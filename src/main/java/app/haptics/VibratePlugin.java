package app.haptics;

import android.content.Context;
import android.os.Vibrator;

import ij.a_2;

import rj.c_2;
import rj.i_2;

public class VibratePlugin implements a_2 {
    private i_2 methodChannel;

    @Override
    public void onAttachedToEngine(a_2.b_2 binding) {
        Context context = binding.a();
        c_2 messenger = binding.b();
        // The vibrator is fetched once at attach and held by the handler.
        Vibrator impl = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        VibrateHandler handler = new VibrateHandler(impl);
        methodChannel = new i_2(messenger, "vibrate");
        methodChannel.e(handler);
    }

    @Override
    public void onDetachedFromEngine(a_2.b_2 binding) {
        // The handler is unregistered before the channel reference is dropped.
        methodChannel.e(null);
        methodChannel = null;
    }
}

package com.welrerio.wifi.flutter.engine;

import android.content.Context;

import com.welrerio.wifi.Common.App;

import io.flutter.embedding.engine.FlutterEngine;

import rj.h_2;
import rj.i_2;

/**
 * Wraps an engine from the app's engine group and answers calls on the "zen_core" channel.
 */
public class EngineBindings {

    public FlutterEngine engine;
    private boolean isDebug = true;
    private EngineBindingsDelegate delegate;
    private i_2 channel;

    public EngineBindings(Context context, EngineBindingsDelegate _delegate, String entrypoint) {
        App app = (App) context.getApplicationContext();
        ej.a_2.b_2 config = new ej.a_2.b_2(cj.a_2.e().c().g(), entrypoint);
        engine = app.flutterEngine.a(app, config);
        delegate = _delegate;
        channel = new i_2(engine.j().k(), "zen_core");
    }

    /**
     * Only "getInitRoute" is answered, with the delegate's route; any other name goes to
     * result.a().
     */
    public void attach() {
        channel.e(new i_2.c_2() {
            @Override
            public void onMethodCall(h_2 call, i_2.d_2 result) {
                if (call.a.equals("getInitRoute")) {
                    result.success(delegate.getInitRoute());
                    return;
                }
                result.a();
            }
        });
    }

    /**
     * Clears the handler so the delegate is no longer called after detach.
     */
    public void detach() {
        channel.e(null);
    }

}

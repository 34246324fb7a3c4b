/*
 * Creates a Flutter engine from the application's shared engine group that runs a named Dart
 * entrypoint, and opens a "zen_core" method channel on it. After construction, attach() makes the
 * channel answer route requests from the delegate, and detach() stops the channel from answering.
 * The engine is public so that hosts can display it.
 */
package com.welrerio.wifi.flutter.engine;

import android.content.Context;

import com.welrerio.wifi.Common.App;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class EngineBindings {

    public FlutterEngine engine;
    private boolean isDebug = true;
    private EngineBindingsDelegate delegate;
    private MethodChannel channel;

    public EngineBindings(Context context, EngineBindingsDelegate delegate, String entrypoint) {
        // The application object must be App, or this cast throws ClassCastException.
        App app = (App) context.getApplicationContext();
        // The entrypoint names a Dart function inside the app's bundled Flutter code, found
        // through the Flutter loader.
        DartExecutor.DartEntrypoint config = new DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), entrypoint);
        // Engines created from one FlutterEngineGroup share resources, which makes each extra
        // engine cheaper than a standalone one.
        engine = app.flutterEngineGroup.createAndRunEngine(app, config);
        this.delegate = delegate;
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "zen_core");
    }

    /**
     * Only "getInitRoute" is answered, with the delegate's route; any other name goes to
     * result.notImplemented().
     */
    public void attach() {
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("getInitRoute")) {
                    result.success(delegate.getInitRoute());
                    return;
                }
                result.notImplemented();
            }
        });
    }

    public void detach() {
        // Clearing the handler unregisters it from the channel, so Dart calls no longer reach the
        // delegate.
        channel.setMethodCallHandler(null);
    }

}

/*
 * A Flutter plugin that does nothing when attached to or detached from an engine, so loading it
 * creates no channel.
 */
package flutter.noop;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class NoopPlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

    }

}

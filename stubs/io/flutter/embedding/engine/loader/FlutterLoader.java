// Stands in for the Flutter engine: FlutterLoader, which knows where the Dart bundle lies in the app's assets.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        // Fixed in this stub; the engine returns the assets folder it set up at initialization,
        // which is this name by default.
        return "flutter_assets";
    }
}

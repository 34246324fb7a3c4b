// Stands in for the Flutter engine: PlatformPlugin, the system-chrome handler a FlutterActivity provides (a plain holder here).
package io.flutter.plugin.platform;

public class PlatformPlugin {
}

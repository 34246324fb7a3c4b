// Stands in for the Flutter camera plugin (camera_android, not on the registries): the focus modes.
package io.flutter.plugins.camera.features.autofocus;

public enum FocusMode {
    auto,
    locked
}

// Stands in for the Flutter engine: FlutterRenderer. No renderer runs here, so pointer packets go nowhere.
package io.flutter.embedding.engine.renderer;

import java.nio.ByteBuffer;

public class FlutterRenderer {
    public void dispatchPointerDataPacket(ByteBuffer buffer, int position) {
    }
}

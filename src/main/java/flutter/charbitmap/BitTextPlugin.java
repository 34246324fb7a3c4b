/*
 * Registers a Flutter method channel named "bit_text" and answers "getCharDataByBitmap". It
 * renders one character at the requested size through CharBitmapRenderer and returns a map from
 * column index to that column's pixel bytes. Any other method name gets notImplemented.
 */
package flutter.charbitmap;

import android.content.Context;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BitTextPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    private MethodChannel channel;

    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The application context is kept because each later call needs it to load the font from
        // assets.
        this.context = flutterPluginBinding.getApplicationContext();
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "bit_text");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getCharDataByBitmap")) {
            // Only the first character of the argument's string form is used. A missing argument
            // or an empty string throws here.
            Object charObj = call.argument("char");
            char character = charObj.toString().charAt(0);
            Object sizeObj = call.argument("size");
            // Parsing through Double accepts both integer and decimal numbers from Dart and then
            // truncates, so 24.7 becomes 24.
            int size = (int) Double.parseDouble(sizeObj.toString());
            Map<Integer, byte[]> resultData = CharBitmapRenderer.buildCharMap(context, character, size);
            result.success(resultData);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is detached. The channel and context fields stay set.
        this.channel.setMethodCallHandler(null);
    }

}

/*
 * Registers the "flutter_matter" channel when the plugin is attached to a Flutter engine. It
 * publishes the channel and the application context in the companion object for other classes in
 * this package, then initializes ChipSetup. Incoming method names are parsed as URIs: the host
 * chooses a handler and the path names the operation. Arguments are passed on as a string.
 */
package app.ble

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MatterPlugin : FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_matter")
    channel.setMethodCallHandler(this)
    // This static copy is what the callback classes use to call into Dart.
    methodChannel = channel
    context = flutterPluginBinding.applicationContext
    ChipSetup.init(flutterPluginBinding.applicationContext)
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  // Dispatches on the URI host of the method name; the URI path selects the handler's operation.
  override fun onMethodCall(call: MethodCall, result: Result) {
    val uri = Uri.parse(call.method)
    when (uri.host?.lowercase()) {
      "ble" -> BleHandler.handleMethodCall(uri.path!!, call.arguments.toString(), result)
      "nsd" -> NsdHandler.handleMethodCall(uri.path!!, call.arguments.toString(), result)
      "devicecontroller" -> DeviceControllerHandler.handleMethodCall(uri.path!!, call.arguments.toString(), result)
      "onboarding" -> OnboardingHandler.handleMethodCall(uri.path!!, call.arguments.toString(), result)
      else -> result.error("1", "Unable handle $uri", "")
    }
  }

  companion object {
    var methodChannel: MethodChannel? = null
      private set

    /**
     * Only the application context is stored here, from onAttachedToEngine.
     */
    @SuppressLint("StaticFieldLeak")
    var context: Context? = null
      private set

    /**
     * Tasks submitted to this shared single-thread executor run one at a time, in submission
     * order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
  }
}

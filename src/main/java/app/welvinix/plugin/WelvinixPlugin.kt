/*
 * Connects a Dart method channel named "welvinix" to a SeedPoint tracker. Attaching to the engine
 * registers this object as the channel's handler. Each call builds the tracker on first use, then
 * dispatches by method name to a private handler that unpacks a positional argument list, and
 * answers "success" or an error with code "-1". The activity binding is kept so lifecycle
 * recording can replay creation and start on the current activity, and the registered lifecycle
 * callback is kept so a later call or engine detach can unregister it. onAttachedToEngine must run
 * before any call, since the handlers read the stored plugin binding.
 */
package app.welvinix.plugin

import android.app.Application
import android.util.Log
import com.example.seedpoint.AppLifecycleCallback
import com.example.seedpoint.AppStartEndListener
import com.example.seedpoint.SeedPoint
import com.example.seedpoint.ServerUrl
import com.example.seedpoint.utils.UUIDUtil
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class WelvinixPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

  private lateinit var channel: MethodChannel
  private lateinit var flutterPluginBinding: FlutterPluginBinding
  private var activityBinding: ActivityPluginBinding? = null
  private lateinit var welviNix: SeedPoint
  private var lifecycleCallback: AppLifecycleCallback? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    this.flutterPluginBinding = flutterPluginBinding
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "welvinix")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

    // The tracker is created lazily on the first call from Dart.
    if (!this::welviNix.isInitialized) {
      val applicationContext = flutterPluginBinding.applicationContext
      welviNix = SeedPoint(applicationContext, null, null)
    }
    var exception: Exception? = null

    // Arguments are expected as a positional list; anything else becomes null, so the !! in a
    // handler throws, and the catch below turns that into an error result.
    val arguments = call.arguments as? List<Any?>

    try {
      when (call.method) {
        "setServiceURL" -> handleSetServiceUrl(arguments!!)
        "logout" -> handleLogout()
        "setGlobalAttr" -> handleSetGlobalAttr(arguments!!)
        "push" -> handlePush(arguments!!)
        "setAnchor" -> handleSetAnchor(arguments!!)
        "login" -> handleLogin(arguments!!)
        "pullAnchor" -> handlePullAnchor(arguments!!)
        "startAppLifecycleRecord" -> handleStartAppLifecycleRecord(arguments!!)
        else ->
          exception = Exception("Can't handle method: " + call.method)
      }
    } catch (e: Exception) {
      exception = e
      e.printStackTrace()
    }
    if (exception == null) {
      result.success("success")
    } else {
      // Any exception thrown inside a handler, including casts and missing list elements, reaches
      // here as code "-1" with its own message.
      result.error("-1", exception.message, exception)
    }
  }

  private fun handleStartAppLifecycleRecord(arguments: List<Any?>) {
    // Captured by the listener, so every appStart event pushed by this record carries the login
    // flag given at this call.
    val isLogin = arguments.first() as Boolean
    val lifecycleCallback = AppLifecycleCallback(flutterPluginBinding.applicationContext,
        object : AppStartEndListener {
          override fun appStart(isColdStart: Boolean, duration: Long) {
            val eventStart =
                welviNix.createEventDuration(duration)
            eventStart["is_login"] = isLogin
            // A new session id is set before the event is pushed, and lastWords returns whatever
            // id is current at the time.
            welviNix.sessionId = UUIDUtil.uuid()
            welviNix.push("appStart", eventStart)
          }

          override fun appEnd(startTime: Long, endTime: Long, sessionId: String) {
          }

          override fun lastWords(): String {
            return welviNix.sessionId
          }
        })
    val application = flutterPluginBinding.applicationContext as Application
    // One record at a time: an earlier call's callbacks are replaced, not added to.
    this.lifecycleCallback?.let { application.unregisterActivityLifecycleCallbacks(it) }
    this.lifecycleCallback = lifecycleCallback
    application.registerActivityLifecycleCallbacks(lifecycleCallback)
    val activity = activityBinding!!.activity
    // The activity already exists when recording starts, so its create and start callbacks are
    // replayed by hand for the callback to see it.
    lifecycleCallback.onActivityCreated(activity, null)
    lifecycleCallback.onActivityStarted(activity)
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // Uses the detaching binding's context, so the callback registered on the same application is
    // removed.
    lifecycleCallback?.let { (binding.applicationContext as Application).unregisterActivityLifecycleCallbacks(it) }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
  }

  /**
   * A config-change detach leaves the earlier activity binding in place.
   */
  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

  override fun onDetachedFromActivity() {
    // Until the next attach, startAppLifecycleRecord fails on the null binding and reports an
    // error.
    activityBinding = null
  }

  private fun handlePullAnchor(arguments: List<Any?>) {
    val eventName = arguments.first() as String
    // The properties map is optional: if it is missing or not a map, an empty HashMap is used.
    var properties = arguments.getOrNull(1) as? MutableMap<String, Any>
    if (properties == null) {
      properties = HashMap()
    }
    welviNix.pullAnchor(eventName, properties)
  }

  private fun handleLogin(arguments: List<Any?>) {
    val user = arguments.first() as String
    welviNix.setLogin(user)
  }

  private fun handleLogout() {
    welviNix.setLogout()
  }

  private fun handlePush(arguments: List<Any?>) {

    val eventName = arguments.first() as String
    // Example: ["pay", 1200, {}] gives "1200", then 1200L; a non-numeric value throws
    // NumberFormatException.
    val durationEnd = arguments.getOrNull(1)
    var properties = arguments.getOrNull(2) as? MutableMap<String, Any>
    if (properties == null) {
      properties = HashMap()
    }

    if (durationEnd == null) {
      welviNix.push(eventName, properties)
    } else {
      welviNix.push(eventName, durationEnd.toString().toLong(), properties)
    }
  }

  private fun handleSetGlobalAttr(arguments: List<Any?>) {
    // Both elements are required, so a list shorter than two throws. Extended attributes are added
    // before the common properties are set.
    val commonProperties = arguments[0]
    val extendedAttributes = arguments[1]
    welviNix.addExtAttr(extendedAttributes as Map<String, Any>)
    welviNix.setPropertyValue(commonProperties as Map<String, Any>)
  }

  private fun handleSetAnchor(arguments: List<Any?>) {
    val eventName = arguments.first() as String
    welviNix.setAnchor(eventName)
  }

  private fun handleSetServiceUrl(arguments: List<Any?>) {
    // This writes the static ServerUrl.URL, not a field of the tracker instance.
    ServerUrl.URL = arguments.first() as String
    Log.i("WelvinixPlugin", "set URL: " + ServerUrl.URL)
  }
}

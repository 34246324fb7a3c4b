/*
 * Bridges the Matter stack's mDNS requests to Dart and back. resolve and browse both go through
 * ask, which files the callback under a fresh random id in the pending map and then sends the
 * request to Dart, blocking for up to 10 s for its reply. Dart's later handleResolve or
 * handleBrowse call carries that id, and handleMethodCall looks up the callback to pass the result
 * on.
 */
package app.ble

import chip.platform.ChipMdnsCallback
import chip.platform.ServiceResolver
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * mDNS for the Matter stack, done by Dart: a resolve or browse asks Dart ("nsd/resolve", "nsd/browse") under a service
 * id, and Dart answers later with "handleResolve" / "handleBrowse" for that id.
 */
object NsdHandler : ServiceResolver {
  /**
   * Keyed by service id; ask adds entries, and lookups in handleMethodCall do not remove them.
   */
  private val pending = ConcurrentHashMap<String, MdnsServiceCallback>()

  /**
   * Returns the live map, not a copy, so changes made through it reach pending.
   */
  fun pendingCallbacks(): MutableMap<String, MdnsServiceCallback> = pending

  override fun resolve(instanceName: String, serviceType: String, callbackHandle: Long, contextHandle: Long, callback: ChipMdnsCallback) {
    ask("resolve", JSONObject().put("instanceName", instanceName).put("serviceType", serviceType), callbackHandle, contextHandle, callback)
  }

  override fun browse(serviceType: String, callbackHandle: Long, contextHandle: Long, callback: ChipMdnsCallback) {
    ask("browse", JSONObject().put("serviceType", serviceType), callbackHandle, contextHandle, callback)
  }

  private fun ask(path: String, arguments: JSONObject, callbackHandle: Long, contextHandle: Long, callback: ChipMdnsCallback) {
    val serviceId = UUID.randomUUID().toString()
    // The callback is stored before Dart is asked, so an answer that comes back at once still
    // finds it.
    pending[serviceId] = MdnsServiceCallback(serviceId, callbackHandle, contextHandle, callback)
    // With no method channel nothing is sent, and the entry just waits in pending.
    MatterPlugin.methodChannel?.let {
      PluginUtils.invokeMethodSync(it, PluginUtils.buildMethod("nsd", path), arguments.put("serviceId", serviceId).toString())
    }
  }

  fun handleMethodCall(path: String, argsJson: String, result: Result) {
    val args = JSONObject(argsJson)
    val callback = pending[args.optString("serviceId")]
    when {
      // The path is checked first, so an unknown path gets error 1 even when its id is also
      // unknown.
      path != "/handleResolve" && path != "/handleBrowse" -> result.error("1", "Unable handle nsd$path", "")
      callback == null -> result.error("2", "No pending service ${args.optString("serviceId")}", "")
      path == "/handleResolve" -> {
        // Each TXT key maps to its value's JSON array of ints, turned into bytes; with no
        // txtRecords object, txt is null.
        val txt = args.optJSONObject("txtRecords")?.let { records ->
          records.keys().asSequence().associateWith { PluginUtils.toByteArray(records.getJSONArray(it))!! }
        }
        callback.handleResolve(args.getString("instanceName"), args.getString("serviceType"), args.getString("hostName"),
          args.getString("address"), args.getInt("port"), txt)
        result.success(null)
      }
      else -> {
        // A missing services array passes null, and a missing serviceName passes an empty string.
        val services = args.optJSONArray("services")?.let { list -> Array(list.length()) { list.getString(it) } }
        callback.handleBrowse(services, args.optString("serviceName"))
        result.success(null)
      }
    }
  }
}

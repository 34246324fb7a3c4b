/*
 * Relays the outcome of a device-controller command invocation to the Dart side. Each callback is
 * turned into a JSON string and sent synchronously over the shared MatterPlugin method channel.
 * Every message carries the handle and invokeCallbackPoint given at construction, so the receiver
 * can match it to its pending call. Any exception raised while building or sending a message is
 * printed and swallowed, so none reaches the caller of the callback.
 */
package app.ble

import chip.devicecontroller.InvokeCallback
import chip.devicecontroller.model.InvokeElement
import org.json.JSONArray
import org.json.JSONObject
import java.util.Objects

/** Forwards invoke results to the Flutter side over the plugin channel. */
class InvokeCallbackImpl(private val handle: String, private val invokeCallbackPoint: String) : InvokeCallback {
  override fun onError(ex: Exception?) {
    try {
      val method = PluginUtils.buildMethod("devicecontroller", "InvokeCallback/onError")
      val map = mapOf(
        "handle" to handle,
        "invokeCallbackPoint" to invokeCallbackPoint,
        "error" to (ex?.toString() ?: ""),
      )
      val invokeCallbackData = JSONObject(map)
      val result = MatterPlugin.methodChannel?.let {
        PluginUtils.invokeMethodSync(it, method, invokeCallbackData.toString())
      }
      // A null result, which includes the case where methodChannel is null, makes requireNonNull
      // throw here; the catch below only prints that exception.
      Objects.requireNonNull(result, "Flutter InvokeCallback/onError result null")
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onResponse(element: InvokeElement, successCode: Long) {
    try {
      val method = PluginUtils.buildMethod("devicecontroller", "InvokeCallback/onResponse")
      // Each path id becomes an {id, type} object, with the type sent as its enum name string.
      val endpointId = mapOf("id" to element.endpointId.id, "type" to element.endpointId.type.name)
      val clusterId = mapOf("id" to element.clusterId.id, "type" to element.clusterId.type.name)
      val commandId = mapOf("id" to element.commandId.id, "type" to element.commandId.type.name)
      // groupId is an Optional, so an absent group becomes a Kotlin null here.
      val groupId: Int? = element.groupId?.orElse(null)
      // The TLV bytes are sent as a JSON array of numbers, and Kotlin bytes are signed, so a byte
      // 0xFF is sent as -1.
      val tlv = element.tlvByteArray?.let { JSONArray(it) }
      val json = element.jsonString
      val invokeElement = mapOf(
        "endpointId" to JSONObject(endpointId),
        "clusterId" to JSONObject(clusterId),
        "commandId" to JSONObject(commandId),
        "groupId" to groupId,
        "tlv" to tlv,
        "json" to json,
      )
      val map = mapOf(
        "handle" to handle,
        "invokeCallbackPoint" to invokeCallbackPoint,
        "successCode" to successCode,
        "invokeElement" to JSONObject(invokeElement),
      )
      val invokeCallbackData = JSONObject(map)
      // Unlike onError and onDone, this path does not check the reply for null.
      MatterPlugin.methodChannel?.let {
        PluginUtils.invokeMethodSync(it, method, invokeCallbackData.toString())
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onDone() {
    try {
      val method = PluginUtils.buildMethod("devicecontroller", "InvokeCallback/onDone")
      val map = mapOf("handle" to handle, "invokeCallbackPoint" to invokeCallbackPoint)
      val invokeCallbackData = JSONObject(map)
      val result = MatterPlugin.methodChannel?.let {
        PluginUtils.invokeMethodSync(it, method, invokeCallbackData.toString())
      }
      Objects.requireNonNull(result, "Flutter InvokeCallback/onDone result null")
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}

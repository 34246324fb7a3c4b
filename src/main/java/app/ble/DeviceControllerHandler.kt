/*
 * Handles only /invoke, and only after ChipSetup.init has made a controller. It builds an
 * InvokeElement from the JSON arguments, with tlv and json left null when absent, and hands it to
 * the controller.
 */
package app.ble

import chip.devicecontroller.model.InvokeElement
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

/** Device controller calls: "invoke" sends a cluster command, its outcome goes back to Dart through InvokeCallbackImpl. */
object DeviceControllerHandler {
  fun handleMethodCall(path: String, argsJson: String, result: Result) {
    val controller = ChipSetup.controller
    if (path != "/invoke" || controller == null) {
      result.error("1", "Unable handle devicecontroller$path", "")
      return
    }
    val args = JSONObject(argsJson)
    val element = InvokeElement.newInstance(args.getLong("endpointId"), args.getLong("clusterId"), args.getLong("commandId"),
      PluginUtils.toByteArray(args.optJSONArray("tlv")), args.optString("json", null))
    // Dart's call is answered before the command is sent, so Dart never waits for the device; the
    // command's result arrives later through InvokeCallbackImpl.
    result.success(null)
    controller.invoke(InvokeCallbackImpl(args.getString("handle"), args.getString("invokeCallbackPoint")),
      args.getLong("devicePointer"), element, 0, 0)
  }
}

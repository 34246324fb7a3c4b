/*
 * Implements the CHIP keypair delegate by forwarding every key operation to the Dart side. Each
 * method sends the handle synchronously over MatterPlugin's channel; signing also sends the
 * message. Where a value is needed, it is read back from the reply as a JSON array of bytes. This
 * class holds nothing but the handle. A null reply makes the three value-returning methods throw
 * RuntimeException, while generatePrivateKey ignores the reply.
 */
package app.ble

import chip.devicecontroller.KeypairDelegate
import org.json.JSONArray
import org.json.JSONObject

class KeypairDelegateImpl
internal constructor(private val handle: String) : KeypairDelegate {
  // If methodChannel is null nothing is sent and no error is raised.
  override fun generatePrivateKey() {
    PluginUtils.log("[${Thread.currentThread()}] KeypairDelegate.generatePrivateKey call")
    MatterPlugin.methodChannel?.let {
      PluginUtils.invokeMethodSync(
        it,
        PluginUtils.buildMethod("devicecontroller", "KeypairDelegate/GeneratePrivateKey"),
        JSONObject(mapOf("handle" to handle)).toString(),
      )
    }
  }

  override fun getPublicKey(): ByteArray? {
    PluginUtils.log("[${Thread.currentThread()}] KeypairDelegate.getPublicKey call")
    val method = PluginUtils.buildMethod("devicecontroller", "KeypairDelegate/GetPublicKey")
    val result = MatterPlugin.methodChannel?.let {
      PluginUtils.invokeMethodSync(
        it,
        method,
        JSONObject(mapOf("handle" to handle)).toString(),
      )
    }
    if (result != null) {
      // optJSONArray yields null when the key is missing or is not an array, and that null is
      // passed on to toByteArray.
      val response = JSONObject(result).optJSONArray("publicKey")
      return PluginUtils.toByteArray(response)
    } else {
      throw RuntimeException("getPublicKey no result")
    }
  }

  override fun createCertificateSigningRequest(): ByteArray? {
    PluginUtils.log("[${Thread.currentThread()}] KeypairDelegate.createCertificateSigningRequest call")
    val method = PluginUtils.buildMethod("devicecontroller", "KeypairDelegate/CreateCertificateSigningRequest")
    val result = MatterPlugin.methodChannel?.let {
      PluginUtils.invokeMethodSync(
        it,
        method,
        JSONObject(mapOf("handle" to handle)).toString(),
      )
    }

    if (result != null) {
      // Same reply shape as getPublicKey, read under the key "certificateSigningRequest".
      val response = JSONObject(result).optJSONArray("certificateSigningRequest")
      return PluginUtils.toByteArray(response)
    } else {
      throw RuntimeException("CreateCertificateSigningRequest no result")
    }
  }

  override fun ecdsaSignMessage(message: ByteArray?): ByteArray? {
    PluginUtils.log("[${Thread.currentThread()}] KeypairDelegate.ecdsaSignMessage call")
    val method = PluginUtils.buildMethod("devicecontroller", "KeypairDelegate/EcdsaSignMessage")
    val arguments = JSONObject()
    arguments.put("handle", handle)
    // The message goes over as a JSON array of signed byte values.
    arguments.put("message", JSONArray(message))
    val result = MatterPlugin.methodChannel?.let { PluginUtils.invokeMethodSync(it, method, arguments.toString()) }
    if (result != null) {
      try {
        val response = JSONObject(result).optJSONArray("ecdsaSign")
        return PluginUtils.toByteArray(response)
      } catch (e: Exception) {
        e.printStackTrace()
        // The exception is rethrown after printing, so the native caller still sees the failure.
        throw e
      }
    } else {
      throw RuntimeException("EcdsaSignMessage no result")
    }
  }
}

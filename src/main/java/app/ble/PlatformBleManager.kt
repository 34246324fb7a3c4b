/*
 * Routes each BLE platform callback from AndroidBleManager either to an installed delegate or to
 * the inherited behaviour. setDelegate holds at most one delegate. Each override checks for it at
 * call time, so setting or clearing it later changes where the next calls go.
 */
package app.ble

import android.content.Context
import chip.platform.AndroidBleManager
import org.json.JSONException

/** Forwards BLE platform callbacks to a delegate when one is set, else to the default manager. */
class PlatformBleManager(context: Context) : AndroidBleManager(context) {
  /**
   * While this is null, every callback falls through to the superclass implementation.
   */
  private var delegate: BlePlatformDelegate? = null

  /**
   * Replacing one delegate directly with another throws. To change delegates, pass null first and
   * then set the new one. Passing null always succeeds, even when none is set.
   */
  fun setDelegate(newDelegate: BlePlatformDelegate?) {
    if (newDelegate != null && delegate != null) {
      throw RuntimeException("Already set BlePlatformDelegate")
    }
    delegate = newDelegate
  }

  @Throws(JSONException::class)
  override fun onCloseConnection(connId: Int): Boolean {
    // With a delegate present, the superclass is skipped entirely and the delegate's result is
    // returned unchanged. The other callbacks below follow the same pattern.
    return if (delegate != null) {
      delegate!!.onCloseConnection(connId)
    } else super.onCloseConnection(connId)
  }

  @Throws(JSONException::class)
  override fun onGetMTU(connId: Int): Int {
    return if (delegate != null) {
      delegate!!.onGetMTU(connId)
    } else super.onGetMTU(connId)
  }

  @Throws(JSONException::class)
  override fun onSendWriteRequest(
    connId: Int,
    svcId: ByteArray?,
    charId: ByteArray?,
    value: ByteArray?
  ): Boolean {
    return if (delegate != null) {
      delegate!!.onSendWriteRequest(connId, svcId, charId, value)
    } else super.onSendWriteRequest(connId, svcId, charId, value)
  }

  @Throws(JSONException::class)
  override fun onSubscribeCharacteristic(
    connId: Int,
    svcId: ByteArray?,
    charId: ByteArray?
  ): Boolean {
    return if (delegate != null) {
      delegate!!.onSubscribeCharacteristic(connId, svcId, charId)
    } else super.onSubscribeCharacteristic(connId, svcId, charId)
  }

  @Throws(JSONException::class)
  override fun onUnsubscribeCharacteristic(
    connId: Int,
    svcId: ByteArray?,
    charId: ByteArray?
  ): Boolean {
    return if (delegate != null) {
      delegate!!.onUnsubscribeCharacteristic(connId, svcId, charId)
    } else super.onUnsubscribeCharacteristic(connId, svcId, charId)
  }

  /**
   * Mirrors the five overridden callbacks one for one, with the same parameters and results, so an
   * implementation takes over all of them together.
   */
  interface BlePlatformDelegate {
    @Throws(JSONException::class)
    fun onCloseConnection(connId: Int): Boolean

    @Throws(JSONException::class)
    fun onGetMTU(connId: Int): Int

    @Throws(JSONException::class)
    fun onSendWriteRequest(connId: Int, svcId: ByteArray?, charId: ByteArray?, value: ByteArray?): Boolean

    @Throws(JSONException::class)
    fun onSubscribeCharacteristic(connId: Int, svcId: ByteArray?, charId: ByteArray?): Boolean

    @Throws(JSONException::class)
    fun onUnsubscribeCharacteristic(connId: Int, svcId: ByteArray?, charId: ByteArray?): Boolean
  }
}

/*
 * Utilities shared by the channel handlers. buildMethod names a call by host and path, and
 * invokeMethodSync turns Dart's asynchronous reply into a blocking return value for native
 * callers. toByteArray converts JSON int arrays to bytes, and log writes debug lines.
 */
package app.ble

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Helpers of the "flutter_matter" channel: method URIs, blocking calls into Dart, JSON byte arrays. */
object PluginUtils {
  private const val TAG = "MatterPlugin"

  /** The method URI of a host's operation, as MatterPlugin.onMethodCall parses it: flutter_matter://host/path. */
  fun buildMethod(host: String, path: String): String = "flutter_matter://$host/$path"

  /**
   * Calls Dart on the platform thread and waits (up to 10 s) for its reply, returned as a string; an error, a missing
   * handler or no reply gives null.
   */
  fun invokeMethodSync(channel: MethodChannel, method: String, arguments: String): String? {
    // A one-slot array, so that the reply callback can hand its value back to this method.
    val reply = arrayOfNulls<String>(1)
    val done = CountDownLatch(1)
    val call = Runnable {
      channel.invokeMethod(method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) {
          reply[0] = result?.toString()
          done.countDown()
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
          log("$method failed: $errorCode $errorMessage")
          done.countDown()
        }

        override fun notImplemented() {
          done.countDown()
        }
      })
    }
    // The main thread cannot wait here, because blocking it would stop the thread that delivers
    // Dart's reply. The call is run directly, and the method returns at once with whatever
    // reply[0] holds.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      call.run()
      return reply[0]
    }
    Handler(Looper.getMainLooper()).post(call)
    // The result of await is ignored, so a timeout returns null just as an error does, and a later
    // reply is never read.
    done.await(10, TimeUnit.SECONDS)
    return reply[0]
  }

  /**
   * Each int keeps only its low 8 bits, so 255 becomes -1 and 256 becomes 0; a null array gives
   * null.
   */
  fun toByteArray(array: JSONArray?): ByteArray? = array?.let { ByteArray(it.length()) { i -> it.getInt(i).toByte() } }

  fun log(message: String) {
    Log.d(TAG, message)
  }
}

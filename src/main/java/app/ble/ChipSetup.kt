/*
 * Builds the Matter platform and the device controller together on the first init call. Later
 * calls leave both as they are, and both stay null until init runs.
 */
package app.ble

import android.content.Context
import chip.devicecontroller.ChipDeviceController
import chip.platform.AndroidChipPlatform

/** Sets up the Matter platform once: its BLE manager and the mDNS resolver that asks Dart (NsdHandler). */
object ChipSetup {
  var platform: AndroidChipPlatform? = null
    private set
  var controller: ChipDeviceController? = null
    private set

  fun init(context: Context) {
    if (platform == null) {
      platform = AndroidChipPlatform(PlatformBleManager(context), NsdHandler)
      controller = ChipDeviceController()
    }
  }
}

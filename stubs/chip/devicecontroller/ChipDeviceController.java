/*
 * Stand-in for the Matter (CHIP) Android device controller (device SDK with a native library, not served): a plain
 * stand-in with no fabric or device, so every command invoke reports that the device is not connected.
 */
package chip.devicecontroller;

import chip.devicecontroller.model.InvokeElement;

public class ChipDeviceController {
    public void invoke(InvokeCallback callback, long devicePtr, InvokeElement element, int timedRequestTimeoutMs, int imTimeoutMs) {
        callback.onError(new IllegalStateException("Device " + devicePtr + " is not connected"));
    }
}

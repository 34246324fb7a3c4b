/*
 * Stand-in for the Matter (CHIP) Android platform (device SDK with a native library, not served): a plain stand-in
 * that holds the BLE manager and the mDNS resolver the native stack would call.
 */
package chip.platform;

public final class AndroidChipPlatform {
    private final AndroidBleManager bleManager;
    private final ServiceResolver serviceResolver;

    public AndroidChipPlatform(AndroidBleManager bleManager, ServiceResolver serviceResolver) {
        this.bleManager = bleManager;
        this.serviceResolver = serviceResolver;
    }
}

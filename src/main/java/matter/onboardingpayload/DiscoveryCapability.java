/*
 * Discovery methods with integer codes 0, 1 and 2, read through getValue.
 */
package matter.onboardingpayload;

public enum DiscoveryCapability {
    SOFT_AP(0),
    BLE(1),
    ON_NETWORK(2),
    ;

    private final int value;

    private DiscoveryCapability(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}

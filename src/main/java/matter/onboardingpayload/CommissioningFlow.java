/*
 * The commissioning flows a payload can state, each with a fixed integer code from 0 to 2 returned
 * by getValue.
 */
package matter.onboardingpayload;

public enum CommissioningFlow {
    STANDARD(0),
    USER_ACTION_REQUIRED(1),
    CUSTOM(2),
    ;

    private final int value;

    private CommissioningFlow(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}

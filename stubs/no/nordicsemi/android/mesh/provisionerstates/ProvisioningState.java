// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): the provisioning
// states that the library reports, by code.
package no.nordicsemi.android.mesh.provisionerstates;

public class ProvisioningState {
    public enum States {
        /**
         * The nRF Mesh library also reports public key, confirmation and random steps, so its
         * codes differ.
         */
        PROVISIONING_INVITE(0), PROVISIONING_CAPABILITIES(1), PROVISIONING_START(2), PROVISIONING_DATA_SENT(3),
        PROVISIONING_COMPLETE(4), PROVISIONING_FAILED(5);

        private final int state;

        States(int state) {
            this.state = state;
        }

        public int getState() { return state; }

        public static States fromStatusCode(int statusCode) {
            for (States state : values()) {
                if (state.state == statusCode) return state;
            }
            throw new IllegalArgumentException("Unknown provisioning state " + statusCode);
        }
    }
}

// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): provisioning
// authentication methods, with the values of the mesh profile's Provisioning Start PDU.
package no.nordicsemi.android.mesh.utils;

public enum AuthenticationOOBMethods {
    NO_OOB_AUTHENTICATION(0), STATIC_OOB_AUTHENTICATION(1), OUTPUT_OOB_AUTHENTICATION(2), INPUT_OOB_AUTHENTICATION(3);

    private final short method;

    AuthenticationOOBMethods(int method) {
        this.method = (short) method;
    }

    public short getAuthenticationMethod() { return method; }
}

// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a transport control
// message (block acknowledgements reach the app only as this type).
package no.nordicsemi.android.mesh.transport;

/**
 * Empty here, while the library's ControlMessage carries its opcode and parameters.
 */
public class ControlMessage {
}

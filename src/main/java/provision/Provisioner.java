/*
 * Contract for one pairing step on a connected mesh light: check readiness, choose the address and
 * keys, then provision it.
 */
package provision;

/** Pairs a connected mesh light into a mesh (ProvisionerImpl). */
public interface Provisioner {
    boolean isReady();

    void setAttempt(int attempt);

    void setKeys(byte[] meshName, byte[] password, byte[] longTermKey);

    boolean provision(byte[] meshName, byte[] password, byte[] longTermKey);
}

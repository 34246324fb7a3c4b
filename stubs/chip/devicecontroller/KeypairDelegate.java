/* Stand-in for the Matter (CHIP) Android controller's operational key delegate (device SDK, not served): called members only. */
package chip.devicecontroller;

public interface KeypairDelegate {
    void generatePrivateKey();

    byte[] getPublicKey();

    byte[] createCertificateSigningRequest();

    byte[] ecdsaSignMessage(byte[] message);
}

// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): an application
// key and the index of the network key it is bound to.
package no.nordicsemi.android.mesh;

public class ApplicationKey {
    private final int keyIndex;
    private final int boundNetKeyIndex;
    private final byte[] key;

    public ApplicationKey(int keyIndex, int boundNetKeyIndex, byte[] key) {
        this.keyIndex = keyIndex;
        this.boundNetKeyIndex = boundNetKeyIndex;
        this.key = key;
    }

    public int getKeyIndex() { return keyIndex; }

    public int getBoundNetKeyIndex() { return boundNetKeyIndex; }

    public byte[] getKey() { return key; }
}

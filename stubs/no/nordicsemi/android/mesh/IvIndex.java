// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a network's IV index.
package no.nordicsemi.android.mesh;

public class IvIndex {
    private final int ivIndex;
    private final boolean ivUpdateActive;

    public IvIndex(int ivIndex, boolean ivUpdateActive) {
        this.ivIndex = ivIndex;
        this.ivUpdateActive = ivUpdateActive;
    }

    public int getIvIndex() { return ivIndex; }

    public boolean isIvUpdateActive() { return ivUpdateActive; }
}

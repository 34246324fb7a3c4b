// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): Config AppKey Add
// (0x00): the NetKey and AppKey indexes packed in 3 bytes, then the application key.
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.NetworkKey;

public class ConfigAppKeyAdd extends MeshMessage {
    public ConfigAppKeyAdd(NetworkKey networkKey, ApplicationKey appKey) {
        int net = networkKey.getKeyIndex(), app = appKey.getKeyIndex();
        mParameters = new byte[19];
        mParameters[0] = (byte) net;
        mParameters[1] = (byte) ((app & 0x0F) << 4 | net >> 8 & 0x0F);
        mParameters[2] = (byte) (app >> 4);
        System.arraycopy(appKey.getKey(), 0, mParameters, 3, 16);
    }

    @Override
    public int getOpCode() { return 0x00; }
}

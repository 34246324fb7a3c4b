/*
 * Stand-in for the native library "ota-lib" (libota-lib.so, the maker's firmware transform, not to be had), installed
 * in Robolectric, the app's host here, as a shadow of OtaTask (robolectric.properties): loading the library is a no-op
 * and getRealFirmware hands the firmware file back as it is, so OtaTask checks the version and sends the image.
 */
package standin;

import com.welrerio.magichome2.server.devicemanager.pvt_mesh.OtaTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OtaTask.class)
public class OtaLib {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected byte[] getRealFirmware(int deviceVersion, byte[] firmwareData) {
        return firmwareData;
    }
}

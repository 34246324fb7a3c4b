/* Stand-in for the Matter (CHIP) platform's mDNS result callback into the native stack (not served): called members only. */
package chip.platform;

import java.util.Map;

public interface ChipMdnsCallback {
    void handleServiceBrowse(String[] instanceNames, String serviceType, long callbackHandle, long contextHandle);

    void handleServiceResolve(String instanceName, String serviceType, String hostName, String address, int port,
            Map<String, byte[]> textEntries, long callbackHandle, long contextHandle);
}

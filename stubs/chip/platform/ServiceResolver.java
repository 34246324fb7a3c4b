/* Stand-in for the Matter (CHIP) platform's mDNS resolver, which the native stack asks to resolve and browse (not served). */
package chip.platform;

public interface ServiceResolver {
    void resolve(String instanceName, String serviceType, long callbackHandle, long contextHandle, ChipMdnsCallback callback);

    void browse(String serviceType, long callbackHandle, long contextHandle, ChipMdnsCallback callback);
}

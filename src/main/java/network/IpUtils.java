/*
 * Formats an int address octet by octet, starting from the low byte.
 */
package network;

/**
 * IPv4 addresses as Android's WifiInfo gives them: an int with the first octet in the low byte.
 */
public class IpUtils {

    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /** The first three octets with the trailing dot, e.g. "192.168.1.". */
    public static String getIpPrefix(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + ".";
    }
}

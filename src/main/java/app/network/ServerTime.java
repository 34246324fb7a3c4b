/*
 * Holds one shared, mutable server base timestamp, which is null until assigned.
 */
package app.network;

public class ServerTime {
    public static Long baseTimestamp;
}

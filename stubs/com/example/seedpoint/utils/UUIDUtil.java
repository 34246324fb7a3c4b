// Stands in for the in-house event-tracking SDK (com.example.seedpoint, not published): session ids.
package com.example.seedpoint.utils;

import java.util.UUID;

public class UUIDUtil {
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

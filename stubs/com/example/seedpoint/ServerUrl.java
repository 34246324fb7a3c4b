// Stands in for the in-house event-tracking SDK (com.example.seedpoint, not published): the collector URL that events are posted to.
package com.example.seedpoint;

public class ServerUrl {
    public static String URL;
}

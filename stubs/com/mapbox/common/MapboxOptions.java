// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served): keeps the access token.
package com.mapbox.common;

public final class MapboxOptions {
    private static String accessToken;

    public static void setAccessToken(String token) {
        accessToken = token;
    }
}

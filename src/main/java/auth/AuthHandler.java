/*
 * Each subclass decides in canHandle whether a link is its own. It calls take to copy the link's
 * query into params once all required names are present, and getParams then hands that same map on
 * to the page.
 */
package auth;

import android.net.Uri;

import java.util.HashMap;

/**
 * Reads an account-link request (an app link) into the params of the Flutter auth page that handles it.
 */
public abstract class AuthHandler {
    /** The Flutter page for a request to authorise (Alexa's app-to-app request, Google App Flip). */
    public static final String DEFAULT = "108/third_party_auth_page";
    /** The Flutter page that finishes a link begun in this app (Alexa's answer). */
    public static final String ALTERNATE = "108/third_party_link_page";

    private final HashMap<String, Object> params = new HashMap<>();

    public abstract boolean canHandle(Uri uri);

    public HashMap<String, Object> getParams() {
        return params;
    }

    /**
     * Takes the link when it carries every required query parameter: all its parameters, and "type".
     */
    protected boolean take(Uri uri, String type, String... required) {
        for (String name : required) {
            // One missing name ends the check before params is cleared, so a failed take leaves
            // the previous params in place.
            if (uri.getQueryParameter(name) == null) {
                return false;
            }
        }
        params.clear();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        // Put last, so a query parameter that is also named type is overwritten.
        params.put("type", type);
        return true;
    }
}

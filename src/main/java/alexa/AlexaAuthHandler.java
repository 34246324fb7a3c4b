/*
 * Claims a link whose response_type is code and that carries client_id, redirect_uri and state.
 * The type check runs first, so take fills params only on a match.
 */
package alexa;

import android.net.Uri;

import auth.AuthHandler;

/**
 * Alexa app-to-app linking begun in the Alexa app: its authorisation request for a code (response_type=code).
 */
public class AlexaAuthHandler extends AuthHandler {
    @Override
    public boolean canHandle(Uri uri) {
        return "code".equals(uri.getQueryParameter("response_type"))
                && take(uri, "alexa_auth_request", "client_id", "redirect_uri", "state");
    }
}

/*
 * Claims a link whose response_type is token and that carries client_id, redirect_uri and state.
 * The type check runs first, so take fills params only on a match.
 */
package alexa;

import android.net.Uri;

import auth.AuthHandler;

/**
 * Alexa app-to-app linking with the implicit grant: the Alexa app asks for a token (response_type=token).
 */
public class AlexaTokenHandler extends AuthHandler {
    @Override
    public boolean canHandle(Uri uri) {
        return "token".equals(uri.getQueryParameter("response_type"))
                && take(uri, "alexa_token_request", "client_id", "redirect_uri", "state");
    }
}

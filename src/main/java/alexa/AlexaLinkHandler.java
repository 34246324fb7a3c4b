/*
 * Claims any link carrying both code and state, whatever its other parameters, and tags its params
 * alexa_link_code.
 */
package alexa;

import android.net.Uri;

import auth.AuthHandler;

/**
 * Alexa app-to-app linking begun in this app: Alexa comes back with its authorisation code.
 */
public class AlexaLinkHandler extends AuthHandler {
    @Override
    public boolean canHandle(Uri uri) {
        return take(uri, "alexa_link_code", "code", "state");
    }
}

package com.belrazo.mepwl.login;

import android.net.Uri;

/**
 * A sign-in page that goes on with an SSO sign-in when the identity provider redirects back to
 * the app (the redirect uri carries action=login or action=register and the result).
 */
public interface SsoLoginResultHandler {
    void onSsoLoginResult(Uri uri);
}

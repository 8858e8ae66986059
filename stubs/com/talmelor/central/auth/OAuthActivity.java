// Stand-in for the OAuth identity provider's sign-in page (a web page of the provider).
package com.talmelor.central.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * STAND-IN for the OAuth identity provider's sign-in page (a web page of the provider that
 * can't be had here). It grants at once: it returns the provider asked for and the link's auth
 * id, the one passed in when the user relinks, else a new one.
 */
public class OAuthActivity extends Activity {
    static final String EXTRA_ERROR = "auth_error";
    private static final String EXTRA_STATE = "auth_state";
    private static final String EXTRA_SERVICE = "auth_service";

    public static Intent createIntent(Context context, AuthProvider provider, String state, String authId) {
        return createIntent(context, provider, state, authId, null);
    }

    public static Intent createIntent(Context context, AuthProvider provider, String state, String authId,
                                      String serviceName) {
        return new Intent(context, OAuthActivity.class)
                .putExtra(AuthResult.EXTRA_PROVIDER, provider.name())
                .putExtra(EXTRA_STATE, state)
                .putExtra(AuthResult.EXTRA_AUTH_ID, authId)
                .putExtra(EXTRA_SERVICE, serviceName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String authId = request.getStringExtra(AuthResult.EXTRA_AUTH_ID);
        if (authId == null || authId.isEmpty()) {
            authId = UUID.randomUUID().toString();
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(AuthResult.EXTRA_PROVIDER, request.getStringExtra(AuthResult.EXTRA_PROVIDER))
                .putExtra(AuthResult.EXTRA_AUTH_ID, authId));
        finish();
    }
}

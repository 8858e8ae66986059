package com.talmelor.central.auth;

import android.content.Intent;

/** What an OAuth sign-in hands back: the provider, and the id the service knows the link by. */
public class AuthResult {
    static final String EXTRA_PROVIDER = "auth_provider";
    static final String EXTRA_AUTH_ID = "auth_id";

    private final AuthProvider provider;
    private final String authId;

    public AuthResult(AuthProvider provider, String authId) {
        this.provider = provider;
        this.authId = authId;
    }

    /** The result an OAuth activity returned, or null when it carries none. */
    static AuthResult from(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_PROVIDER) == null) {
            return null;
        }
        return new AuthResult(AuthProvider.valueOf(data.getStringExtra(EXTRA_PROVIDER)),
                data.getStringExtra(EXTRA_AUTH_ID));
    }

    public AuthProvider getProvider() {
        return provider;
    }

    public String getAuthId() {
        return authId;
    }

    @Override
    public String toString() {
        return "AuthResult{provider=" + provider + ", authId=" + authId + "}";
    }
}

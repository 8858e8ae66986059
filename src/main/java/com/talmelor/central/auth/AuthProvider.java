package com.talmelor.central.auth;

/** The services a user links an account of through OAuth. */
public enum AuthProvider {
    DOCUSIGN,
    ZOOM,
    INTEGRATION_APP,
    GOOGLE,
    OUTLOOK;

    /** The identity provider's authorize page, set by the app at start. */
    public static String authorizeUrl;
}

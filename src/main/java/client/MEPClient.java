package client;

import app.config.AppServices;

/** The app's client as the sign-in pages see it: whether an account is linked, and its delegate. */
public final class MEPClient {
    private MEPClient() {
    }

    /** Whether an account is signed in on this device already (a portal then is added, not started). */
    public static boolean isLinked() {
        return AppServices.isLoggedIn();
    }

    public static Object getClientDelegate() {
        return AppServices.getClientDelegate();
    }
}

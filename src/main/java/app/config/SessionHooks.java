package app.config;

/**
 * Hooks the session layer calls into the app with (registered through FeatureFlags.setSessionHooks).
 */
public final class SessionHooks {
    private SessionHooks() {
    }

    /** Told when the signed-in user is logged out, by the user, the server or a local unlink. */
    public interface Hook {
        void onUserLoggedOut();
    }
}

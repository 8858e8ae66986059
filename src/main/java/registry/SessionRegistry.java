package registry;

import app.user.ControllerRegistry;

/** The controllers of the sessions open now, by session key and kind: the app's ControllerRegistry. */
public final class SessionRegistry {
    private SessionRegistry() {
    }

    public static ControllerRegistry getInstance() {
        return ControllerRegistry.getInstance();
    }
}

package app.user;

/** The per-session controllers, looked up by session key and kind (the ControllerRegistry). */
public final class UserRegistry {
    private UserRegistry() {
    }

    public static ControllerRegistry getInstance() {
        return ControllerRegistry.getInstance();
    }
}

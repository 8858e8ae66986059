package app.listener;

/**
 * Told when the connection to the service comes and goes.
 */
public interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    /** Resolves the custom info that goes with an item copied or created in a room; done gets it. */
    default void copy(app.model.Room room, app.access.AccessLevel item, StringListener done) {
        done.send(item.getCustomInfo());
    }
}

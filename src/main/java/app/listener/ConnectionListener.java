package app.listener;

import app.access.AccessLevel;
import app.model.Room;

/**
 * Supplies the custom info (e.g. geotagging) of an item copied or created in a room, through the
 * callback; may also be told when the connection to the service comes and goes.
 */
public interface ConnectionListener {
    void copy(Room room, AccessLevel item, StringListener done);

    default void onConnected() {
    }

    default void onDisconnected() {
    }
}

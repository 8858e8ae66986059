package app.listener;

import app.access.AccessLevel;
import app.model.Room;

/** Supplies the custom content (e.g. geotagging info) of something going into a board, through the callback. */
public interface ConnectionListener {
    void copy(Room board, AccessLevel item, StringListener callback);
}

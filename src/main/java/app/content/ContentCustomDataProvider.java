package app.content;

import app.access.AccessLevel;
import app.listener.ConnectionListener;
import app.listener.StringListener;
import app.model.Room;

/**
 * Supplies the custom data (a JSON string) that an item copied or created in a room carries.
 * DEFAULT adds none: the item keeps only its own data.
 */
public abstract class ContentCustomDataProvider implements ConnectionListener {

    public static final ContentCustomDataProvider DEFAULT = new ContentCustomDataProvider() {
        @Override
        public void copy(Room room, AccessLevel item, StringListener done) {
            if (done != null) {
                done.onResult(null);
            }
        }
    };
}

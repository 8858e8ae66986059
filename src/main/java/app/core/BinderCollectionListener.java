package app.core;

import java.util.Collection;

public interface BinderCollectionListener<T> {

    /** The whole list as first read. */
    default void onNotificationsLoaded(Collection<T> objects) {
    }

    /** Entries that were added. */
    default void onNotificationsUpdated(Collection<T> objects) {
    }

    /** Entries whose contents changed. */
    default void showNotifications(Collection<T> objects) {
    }

    /** Entries that were removed. */
    default void onNotificationsRemoved(Collection<T> objects) {
    }
}

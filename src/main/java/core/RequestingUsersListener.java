package core;

import java.util.Collection;

import app.core.BinderCollectionListener;

/**
 * Told of the people asking to join a conversation: the whole list once loaded, then the ones
 * added, changed or removed. It is the collection listener the core client's
 * requesting-users subscription calls, under the names the member screen gives its events.
 */
public interface RequestingUsersListener<T> extends BinderCollectionListener<T> {
    void onUsersUpdated(Collection<T> users);

    void onUsersAdded(Collection<T> users);

    void onUsersRemoved(Collection<T> users);

    void onUsersLoaded(Collection<T> users);

    @Override
    default void onLoaded(Collection<T> items) {
        onUsersLoaded(items);
    }

    @Override
    default void onAdded(Collection<T> items) {
        onUsersAdded(items);
    }

    @Override
    default void onChanged(Collection<T> items) {
        onUsersUpdated(items);
    }

    @Override
    default void onRemoved(Collection<T> items) {
        onUsersRemoved(items);
    }
}

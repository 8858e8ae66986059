package app.core;

import java.util.Collection;
import java.util.List;

/**
 * Told when a collection (members, boards, relations ...) is loaded and when items are added,
 * removed or changed. Implementations override the forms they use; the more specific forms lead
 * to the general ones.
 */
public interface BinderCollectionListener<T> {
    default void onAdded(Collection<T> items) {
        onBinderAdded(items);
    }

    default void onBinderAdded(Collection<T> items) {
        onBindersAdded(items);
    }

    default void onBindersAdded(Collection<T> items) {
    }

    default void onRemoved(Collection<T> items) {
        onBinderRemoved(items);
    }

    default void onBinderRemoved(Collection<T> items) {
        onDeleted(items);
    }

    default void onChanged(Collection<T> items) {
        onBinderChanged(items);
    }

    default void onBinderChanged(Collection<T> items) {
    }

    default void onMembersAdded(List<T> items) {
        onAdded(items);
    }

    default void onMembersRemoved(List<T> items) {
        onRemoved(items);
    }

    default void onMembersChanged(List<T> items) {
        onChanged(items);
    }

    /** The whole collection as loaded. */
    default void onLoaded(Collection<T> items) {
        onBindersLoaded(items);
        onUpdated(items);
    }

    default void onBindersLoaded(Collection<T> items) {
    }

    default void onUpdated(Collection<T> items) {
        onBindersUpdated(items);
    }

    default void onBindersUpdated(Collection<T> items) {
        onUserRelationUpdated(items);
    }

    default void onUserRelationUpdated(Collection<T> items) {
        onBinderUpdated(items);
    }

    default void onBinderUpdated(Collection<T> items) {
    }

    default void onBindersReset(Collection<T> items) {
        onLoaded(items);
    }

    /** Notifications: the whole list as first read. */
    default void onNotificationsLoaded(Collection<T> objects) {
    }

    /** Notifications that were added. */
    default void onNotificationsUpdated(Collection<T> objects) {
    }

    /** Notifications whose contents changed. */
    default void showNotifications(Collection<T> objects) {
    }

    /** Notifications that were removed. */
    default void onNotificationsRemoved(Collection<T> objects) {
    }

    /** Chat lists (timeline): the whole list, then insertions, changes and removals. */
    default void setChats(Collection<T> items) {
        onItemsInitialized(items);
    }

    default void insertChats(Collection<T> items) {
        onItemsCreated(items);
    }

    default void updateChats(Collection<T> items) {
        onItemsUpdated(items);
    }

    default void removeChats(Collection<T> items) {
        onItemsDeleted(items);
    }

    default void onItemsInitialized(Collection<T> items) {
        onInit(items);
    }

    default void onItemsCreated(Collection<T> items) {
        onCreated(items);
    }

    default void onItemsUpdated(Collection<T> items) {
        onUpdated(items);
    }

    default void onItemsDeleted(Collection<T> items) {
        onRemoved(items);
    }

    /** The items changed places in their list; by default told as changed. */
    default void onItemsMoved(Collection<T> items) {
        onItemsUpdated(items);
    }

    default void onInit(Collection<T> items) {
    }

    default void onCreated(Collection<T> items) {
    }

    /** The binders were deleted (or the user was removed from them). */
    default void onDeleted(Collection<T> items) {
        onBindersDeleted(items);
    }

    default void onBindersDeleted(Collection<T> items) {

        onBindersRemoved(items);
    }

    default void onBindersRemoved(Collection<T> items) {
    }

    /** The binders moved to another place of the list (no content change). */
    default void onMoved(Collection<T> items) {
    }

    default void onItemsSynced(Collection<T> items) {
    }

    /** The whole current collection, on first subscribing. */
    default void onItemsLoaded(Collection<T> items) {
    }

    default void onItemsAdded(Collection<T> items) {
        onAdded(items);
    }

    default void onItemsRemoved(Collection<T> items) {
        onRemoved(items);
    }

    default void onItemsChanged(Collection<T> items) {
        onChanged(items);
    }
}

package app.data;

import java.util.Collection;

/**
 * Told when items of a watched collection (members, boards, transactions ...) are added, changed
 * or removed. Implementations override the forms they use; each specific form leads to the general
 * one, so a publisher calls the first form of a chain and reaches every override on it:
 * added: onTransactionsAdded, onCreated, onMembersAdded, onItemsAdded, onAdded;
 * changed: onTransactionsUpdated, onMembersChanged, onItemsChanged, onItemsUpdated, onChanged, onUpdated;
 * removed: onTransactionsRemoved, onDeleted, onMembersRemoved, onItemsRemoved, onRemoved.
 */
public interface CollectionChangeListener<T> {
    default void onAdded(Collection<T> items) {
    }

    default void onChanged(Collection<T> items) {
        onUpdated(items);
    }

    default void onUpdated(Collection<T> items) {
    }

    default void onRemoved(Collection<T> items) {
    }

    default void onItemsAdded(Collection<T> items) {
        onAdded(items);
    }

    default void onItemsChanged(Collection<T> items) {
        onItemsUpdated(items);
    }

    default void onItemsUpdated(Collection<T> items) {
        onChanged(items);
    }

    default void onItemsRemoved(Collection<T> items) {
        onRemoved(items);
    }

    default void onMembersAdded(Collection<T> items) {
        onItemsAdded(items);
    }

    default void onMembersChanged(Collection<T> items) {
        onItemsChanged(items);
    }

    default void onMembersRemoved(Collection<T> items) {
        onItemsRemoved(items);
    }

    default void onCreated(Collection<T> items) {
        onMembersAdded(items);
    }

    default void onDeleted(Collection<T> items) {
        onMembersRemoved(items);
    }

    default void onTransactionsAdded(Collection<T> items) {
        onCreated(items);
    }

    default void onTransactionsUpdated(Collection<T> items) {
        onMembersChanged(items);
    }

    default void onTransactionsRemoved(Collection<T> items) {
        onDeleted(items);
    }
}

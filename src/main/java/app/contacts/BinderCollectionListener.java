package app.contacts;

import java.util.Collection;

/** Told when the people of a contact collection are created, updated, deleted or reset. */
public interface BinderCollectionListener<T> {
    void onUserRelationCreated(Collection<T> items);

    void onUserRelationUpdated(Collection<T> items);

    void onUserRelationDeleted(Collection<T> items);

    void onRelationsReset(Collection<T> items);
}

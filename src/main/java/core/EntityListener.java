package core;

import java.util.Collection;

/** Told when entities of one kind (conversations ...) are created, updated or deleted. */
public interface EntityListener<T> {
    void onCreated(Collection<T> items);

    void onUpdated(Collection<T> items);

    void onDeleted(Collection<T> items);
}

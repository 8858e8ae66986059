package app.callback;

import java.util.List;

/**
 * Changes of a watched list: replaced as a whole, items added, items removed.
 */
public interface ListChangeListener<T> {
    void onReset(List<T> items);

    void onInserted(List<T> items);

    void onRemoved(List<T> items);
}

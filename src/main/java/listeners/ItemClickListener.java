package listeners;

import android.view.View;

/**
 * A tap on a list row, with the row's view and the item it shows.
 */
public interface ItemClickListener<T> {
    void onItemClick(View v, T item);
}

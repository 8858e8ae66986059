package filepicker;

import android.view.View;

/**
 * What a file row reports: taps on the row, its buttons and its check box, by adapter position and
 * item id. Listeners override what they handle.
 */
public interface ItemActionListener {
    default void onItemClick(View view, int position, long itemId) {
    }

    default void onItemCheckChanged(View view, int position, long itemId, boolean checked) {
    }

    default void onDownloadClick(View view, int position, long itemId) {
    }

    default void onItemDetailClick(View view, int position, long itemId) {
    }

    default void onInfoClick(View view, int position, long itemId) {
    }

    default void onPositiveClick(int position) {
    }

    default void onSecondaryClick(int position) {
    }
}

package selection;

import android.view.MotionEvent;

/**
 * Finds the item under a touch, so a tap can select it.
 */
public abstract class ItemDetailsLookup<K> {

    /** The item under the event, or null for a touch between items. */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    /** One item's position and selection key. */
    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}

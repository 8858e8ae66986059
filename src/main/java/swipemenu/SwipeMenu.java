package swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons shown behind one swiped row, in order; a click reports the button's index.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }
}

package app.content;

import chatcontrol.ItemRequest;

public interface ContentListener {
    /** A host's handler of an item opened in the chat; the chat opens it itself when none is set. */
    default void onAction(Object sender, ItemRequest request) {
    }
}

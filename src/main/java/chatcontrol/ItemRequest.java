package chatcontrol;

import app.model.TodoListItem;

/** A request to open an item of a chat (a to-do, a flow ...) handed to a host's handler. */
public class ItemRequest {
    private final TodoListItem item;

    public ItemRequest(TodoListItem item) {
        this.item = item;
    }

    public TodoListItem getItem() {
        return item;
    }
}

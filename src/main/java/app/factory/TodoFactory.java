package app.factory;

import app.model.Task;
import app.model.TodoListItem;

/**
 * Makes the model for a to-do list entry from its stored todo_type.
 */
public final class TodoFactory {
    private TodoFactory() {
    }

    /** Every kind of entry of a board's to-do list is read through the Task model. */
    public static TodoListItem create(String todoType) {
        Task task = new Task();
        if (todoType != null && !todoType.isEmpty()) {
            task.put("todo_type", todoType);
        }
        return task;
    }
}

package event;

import app.model.Task;

/** A to-do picked on a screen. */
public class TodoEvent {
    private final Task todo;

    public TodoEvent(Task todo) {
        this.todo = todo;
    }

    public Task getTodo() {
        return todo;
    }
}

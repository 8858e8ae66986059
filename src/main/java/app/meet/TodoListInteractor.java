package app.meet;

import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;

import java.util.List;

public interface TodoListInteractor {

    public interface TodoListListener {
        public void onAdd(List<TodoListItem> todos);
        public void onUpdate(List<TodoListItem> todos);
        public void onDelete(List<TodoListItem> todos);
    }

    void release();
    void subscribe(ResultCallback<List<TodoListItem>> callback);

    /**
     * Forwards to subscribe without changing anything.
     */
    default void subscribe5(ResultCallback<List<TodoListItem>> callback) {
        subscribe(callback);
    }
    void init(Room binder, TodoListListener listener);
    void retrieveAll(final ResultCallback<List<TodoListItem>> callback);

    /** All to-dos of the binder (see retrieveAll). */
    default void loadTodos(ResultCallback<List<TodoListItem>> callback) {
        retrieveAll(callback);
    }
    /**
     * Same arguments as createTodoWithOptions, minus the syncResult flag.
     */
    void createTodo(String name, String note, List<String> mentionedUserIds, int editableEditorType, int completableEditorType, ResultCallback<Task> callback);
    void createTodoWithOptions(String name, String note, List<String> mentionedUserIds, int editableEditorType, int completableEditorType, boolean syncResult, ResultCallback<Task> callback);
}

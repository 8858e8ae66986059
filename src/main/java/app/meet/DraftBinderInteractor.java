package app.meet;

import java.util.List;

import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;

/**
 * Reads a binder (by its id) and its to-dos: the binder a to-do was opened from, then the to-do of
 * a given sequence in it.
 */
public class DraftBinderInteractor {
    private String binderId;
    private Room binder;

    /** The id of the binder to read. */
    public void setName(String binderId) {
        this.binderId = binderId;
    }

    /**
     * The binder named by setName, bound to its board (the board is read on demand). draftId picks
     * another binder instead when given.
     */
    public void fetchDraft(String draftId, ResultCallback<Room> callback) {
        String id = draftId != null ? draftId : binderId;
        if (id == null || id.isEmpty()) {
            callback.onError3(404, "no binder id");
            return;
        }
        Room room = new Room();
        room.setIdentifier(id);
        room.setObjectId(id);
        binder = room;
        callback.onSuccess(room);
    }

    /** The to-do of that sequence in the binder (fetchDraft first); null when the binder has none. */
    public void fetchTodo(long sequence, ResultCallback<Task> callback) {
        if (binder == null) {
            callback.onError3(404, "binder not loaded");
            return;
        }
        TodoListInteractor interactor = new BinderTodoListInteractor();
        interactor.init(binder, null);
        interactor.loadTodos(new ResultCallback<List<TodoListItem>>() {
            @Override
            public void onSuccess(List<TodoListItem> todos) {
                for (TodoListItem item : todos) {
                    if (item instanceof Task && item.getSequence() == sequence) {
                        callback.onSuccess((Task) item);
                        return;
                    }
                }
                callback.onSuccess(null);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }
}

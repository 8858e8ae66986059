package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * The app's to-do list interactor subscribes through the core client; a to-do created on the
 * stand-in service is pushed to it and reads back through the Task model.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoListPushTest {
    private ApiClient client;
    private Room board;

    @Before
    public void setUp() {
        client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        ApiResponse resp = client.send(create, null);
        board = new Room(resp.getData().getString("board_id"));
    }

    @Test
    public void createdTodoIsPushedToTheSubscriberAndReadsBack() {
        final List<TodoListItem> added = new ArrayList<>();
        final List<TodoListItem> updated = new ArrayList<>();
        BinderTodoListInteractor interactor = new BinderTodoListInteractor();
        interactor.init(board, new TodoListInteractor.TodoListListener() {
            @Override
            public void onAdd(List<TodoListItem> todos) {
                added.addAll(todos);
            }

            @Override
            public void onUpdate(List<TodoListItem> todos) {
                updated.addAll(todos);
            }

            @Override
            public void onDelete(List<TodoListItem> todos) {
            }
        });
        final List<TodoListItem> initial = new ArrayList<>();
        interactor.subscribe(new ResultCallback<List<TodoListItem>>() {
            @Override
            public void onSuccess(List<TodoListItem> items) {
                initial.addAll(items);
            }
        });
        assertTrue("a new board has no to-dos", initial.isEmpty());

        final Task[] created = new Task[1];
        interactor.createTodo("Book the van", "Saturday morning", null, -1, -1, new ResultCallback<Task>() {
            @Override
            public void onSuccess(Task task) {
                created[0] = task;
            }
        });
        assertNotNull(created[0]);
        assertEquals(1, added.size());
        assertEquals("Book the van", ((Task) added.get(0)).getName());
        assertEquals(created[0].getId(), added.get(0).getId());

        ApiRequest complete = new ApiRequest("UPDATE_TODO");
        complete.setBinderId(board.getObjectId());
        complete.setItemId(created[0].getId());
        complete.addParam("is_completed", true);
        assertTrue(client.send(complete, null).isSuccess());
        assertEquals(1, updated.size());
        assertTrue(((Task) updated.get(0)).isCompleted());

        final List<TodoListItem> open = new ArrayList<>();
        interactor.retrieveOpenedTodos(new ResultCallback<List<TodoListItem>>() {
            @Override
            public void onSuccess(List<TodoListItem> items) {
                open.addAll(items);
            }
        });
        assertTrue("a completed to-do is not open", open.isEmpty());
    }
}

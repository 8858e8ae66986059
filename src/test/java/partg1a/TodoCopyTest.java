package partg1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.meet.BinderTodoListInteractor;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TodoAttachmentLoader;
import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * G1.3 (to-do options): the to-do service a to-do's screen works through copies the to-do into
 * another conversation, where it then exists with its name and note.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoCopyTest {

    private static ApiResponse board(ApiClient client, String name) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        return client.send(create, null);
    }

    private static List<TodoListItem> todos(String boardId) {
        BinderTodoListInteractor interactor = new BinderTodoListInteractor();
        interactor.init(new Room(boardId), null);
        List<TodoListItem> found = new ArrayList<>();
        interactor.loadTodos(new ResultCallback<List<TodoListItem>>() {
            @Override
            public void onSuccess(List<TodoListItem> items) {
                found.addAll(items);
            }
        });
        return found;
    }

    @Test
    public void copiedTodoExistsInTheOtherConversation() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String move = board(client, "Move").getData().getString("board_id");
        ApiResponse officeResp = board(client, "Office");
        String office = officeResp.getData().getString("board_id");
        UserBinder target = new UserBinder();
        target.setId(officeResp.getData().getString("id"));
        target.setIdentifier(client.getUserId());

        BinderTodoListInteractor moveTodos = new BinderTodoListInteractor();
        moveTodos.init(new Room(move), null);
        Task[] created = {null};
        moveTodos.createTodo("Book the van", "Saturday morning", null, -1, -1, new ResultCallback<Task>() {
            @Override
            public void onSuccess(Task task) {
                created[0] = task;
            }
        });
        assertNotNull(created[0]);
        assertTrue(todos(office).isEmpty());

        TodoAttachmentLoader service = new TodoAttachmentLoader();
        service.attachListener(created[0], null);
        Task[] copy = {null};
        service.inviteMember(target, new ResultCallback<Task>() {
            @Override
            public void onSuccess(Task task) {
                copy[0] = task;
            }
        });
        assertNotNull(copy[0]);

        List<TodoListItem> there = todos(office);
        assertEquals(1, there.size());
        assertEquals("Book the van", ((Task) there.get(0)).getName());
        assertEquals("Saturday morning", ((Task) there.get(0)).getNote());
        assertEquals(1, todos(move).size());
    }
}

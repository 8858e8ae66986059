package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.BinderMember;
import app.model.Room;
import app.model.Task;
import app.protocol.ApiRequest;
import app.todo2.AddTodoPresenter;

/**
 * A new to-do is made with its options - description, due date and assignee - and reads
 * them back from the service.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTodoTest {

    @Test
    public void newTodoKeepsItsOptions() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String me = client.getUserId();
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        String board = client.send(create, null).getData().getString("board_id");

        AddTodoPresenter presenter = new AddTodoPresenter();
        presenter.setup(new Room(board));
        long due = 1_900_000_000_000L;
        Task[] made = {null};
        presenter.createTodo("Pack the kitchen", "Fragile items first", false, due, new BinderMember(board, me),
                0, null, 0, 0, false, new ResultCallback<Task>() {
                    @Override
                    public void onSuccess(Task task) {
                        made[0] = task;
                    }
                });

        Task todo = made[0];
        assertEquals("Pack the kitchen", todo.getName());
        assertEquals("Fragile items first", todo.getNote());
        assertEquals(due, todo.getDueDate());
        assertEquals(me, todo.getAssignee().getUserId());
        assertTrue(todo.getAssignee().isMyself());
        presenter.cleanup();
    }
}

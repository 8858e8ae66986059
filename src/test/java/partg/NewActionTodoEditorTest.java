package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.api.ApiClient;
import app.config.R;
import app.meet.ServiceTestAccounts;
import app.model.BinderMember;
import app.model.Room;
import app.model.Task;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import com.belrazo.binder.ui.action.CommitStatus;
import com.belrazo.binder.ui.todo.NewTodoViewModel;
import com.belrazo.binder.ui.todo.TodoFragment;

/**
 * G1.3: the new-action screen's to-do editor (action type 200) saves an opened to-do under its
 * new title.
 */
@RunWith(RobolectricTestRunner.class)
public class NewActionTodoEditorTest {

    private static String newBoard(ApiClient client, String name) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        return client.send(create, null).getData().getString("board_id");
    }

    private static List<ResponseData> todos(ApiClient client, String board) {
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "todos");
        return client.send(list, null).getData().getList("todos");
    }

    private static Task task(String board, String id) {
        Task task = new Task();
        task.setObjectId(board);
        task.setId(id);
        return task;
    }

    private static FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static TodoFragment open(FragmentActivity activity, String board) {
        TodoFragment fragment = (TodoFragment) TodoFragment.newInstance(board);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void openedTodoIsSavedUnderItsNewTitle() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw", "Cy", "C").isSuccess());
        String board = newBoard(client, "Trip");
        ApiRequest create = new ApiRequest("CREATE_TODO");
        create.setTargetId(board);
        create.addData("name", "Book hotel");
        String id = client.send(create, null).getData().getString("todo_id");

        FragmentActivity activity = host();
        NewTodoViewModel model = new ViewModelProvider(activity).get(NewTodoViewModel.class);
        model.setBinder(new Room(board));
        model.setActiveItem(task(board, id));
        TodoFragment fragment = open(activity, board);
        EditText title = fragment.requireView().findViewById(R.id.todo_title);
        assertEquals("Book hotel", title.getText().toString());
        title.setText("Book hotel near the station");
        fragment.requireView().findViewById(R.id.todo_commit).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(CommitStatus.COMMITTED, model.getCommitStateEvents().getValue());
        assertEquals(1, todos(client, board).size());
        assertEquals("Book hotel near the station", task(board, id).getName());
        assertNull(task(board, id).getAssignee());
    }
}

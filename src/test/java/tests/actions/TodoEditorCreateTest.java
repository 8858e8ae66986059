package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.action.Assignee;
import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import com.belrazo.binder.ui.action.CommitStatus;
import com.belrazo.binder.ui.util.AndroidUtils;
import todo2.TodoOptionsFragment;
import todo2.TransactionTodoViewModel;

/**
 * Through the action editor's own path: the to-do editor builds its step from the chosen
 * assignee, creates the to-do in its draft board, copies it into the conversation with that
 * assignee and sets the reminder there.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoEditorCreateTest {

    private static String newBoard(ApiClient client, String name) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        return client.send(create, null).getData().getString("board_id");
    }

    @Test
    public void todoIsCreatedInTheConversation() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String me = client.getUserId();
        String board = newBoard(client, "Launch");
        String draft = newBoard(client, "draft");

        TransactionTodoViewModel editor = new TransactionTodoViewModel();
        editor.setBinder(new Room(board));
        editor.getTempBinder().setObjectId(draft);
        editor.getActionData().title = "Book the venue";
        editor.getActionData().reminderTime = 1_900_000_000_000L;
        editor.getAssignees().add(new Assignee(null, new BinderMember(board, me)));
        editor.prepareAction();
        editor.commit();
        ShadowLooper.idleMainLooper();

        assertEquals(CommitStatus.COMMITTED, editor.getCommitFlag().getValue());
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        List<ResponseData> todos = client.send(list, null).getData().getList("transactions");
        assertEquals(1, todos.size());
        Transaction todo = new Transaction(board, todos.get(0).getString("id"));
        assertEquals("Book the venue", todo.getTitle());
        assertEquals(1_900_000_000_000L, todo.getReminderTime());
        assertEquals(1, todo.getSteps().size());
        assertEquals(me, todo.getSteps().get(0).getAssignee().getUserId());
        assertEquals("Done", todo.getSteps().get(0).getActions().get(0).title);
    }

    @Test
    public void editedTodoKeepsItsAssigneeAndTakesTheNewTitle() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String me = client.getUserId();
        String board = newBoard(client, "Launch");
        String draft = newBoard(client, "draft");
        TransactionTodoViewModel editor = new TransactionTodoViewModel();
        editor.setBinder(new Room(board));
        editor.getTempBinder().setObjectId(draft);
        editor.getActionData().title = "Book the venue";
        editor.getAssignees().add(new Assignee(null, new BinderMember(board, me)));
        editor.prepareAction();
        editor.commit();
        ShadowLooper.idleMainLooper();
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        Transaction todo = new Transaction(board, client.send(list, null).getData().getList("transactions").get(0).getString("id"));

        TransactionTodoViewModel edit = new TransactionTodoViewModel();
        edit.setBinder(new Room(board));
        edit.getTempBinder().setObjectId(draft);
        edit.setActiveItem(todo);
        edit.createSourceItem();
        ShadowLooper.idleMainLooper();
        assertEquals("Book the venue", edit.getActionData().title);
        assertEquals(me, edit.getAssignees().get(0).getAssignee().getUserId());
        edit.getActionData().title = "Book the big venue";
        edit.commit();
        ShadowLooper.idleMainLooper();

        assertEquals("Book the big venue", todo.getTitle());
        assertEquals(1, todo.getSteps().size());
        assertEquals(me, todo.getSteps().get(0).getAssignee().getUserId());
    }

    @Test
    public void optionsShowTheReminderAsADate() {
        TransactionTodoViewModel editor = new TransactionTodoViewModel();
        editor.getState().setRemindDate(1_900_000_000_000L);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TodoOptionsFragment.Companion.newInstance(editor)).commitNow();

        TextView remindMe = activity.findViewById(IdRes.et_remind_me);
        assertEquals("Reminder: " + AndroidUtils.formatDateTime(activity, 1_900_000_000_000L),
                remindMe.getText().toString());
    }
}

package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.meet.BinderTodoListInteractor;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;
import app.protocol.ApiRequest;
import com.talmelor.summitven.R;
import tests.actions.ActionScreens;
import tests.actions.ConversationScreens;

/**
 * To-do options: a to-do opened from the Actions tab is copied through its menu's Copy to
 * into another conversation picked from the list, where it then exists with its name and note;
 * the list leaves out a new action's temporary board.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TodoCopyTest {

    private static String board(ApiClient client, String name) {
        return client.send(new ApiRequest("CREATE_BOARD").addParam("name", name), null).getData().getString("board_id");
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
    public void copiedTodoExistsInTheOtherConversation() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw").isSuccess());
        String move = board(client, "Move");
        String office = board(client, "Office");
        assertTrue(client.send(new ApiRequest("CREATE_TEMP_BOARD").addParam("name", "Draft"), null).isSuccess());
        ApiRequest todo = new ApiRequest("CREATE_TODO");
        todo.setObjectId(move);
        todo.addParam("name", "Book the van");
        todo.addParam("note", "Saturday morning");
        todo.addParam("assignee", client.getUserId());
        assertTrue(client.send(todo, null).isSuccess());

        ActionScreens.Opened details = ActionScreens.openFromActionsTab("Book the van");
        assertEquals(details.screen.getString(R.string.copy_to),
                String.valueOf(Shadows.shadowOf(details.screen).getOptionsMenu().findItem(1004).getTitle()));
        Shadows.shadowOf(details.screen).clickMenuItem(1004);
        ShadowLooper.idleMainLooper();
        Activity picker = ConversationScreens.started(details.screen);
        ConversationScreens.layout(picker);
        tests.start.LaunchApp.screenshot(picker, "g1-copy-to-picker.png");
        ListView list = picker.findViewById(R.id.select_binder_list);
        int office0 = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Office".equals(list.getAdapter().getItem(i))) office0 = i;
            assertTrue("the temporary board is not offered", !"Draft".equals(list.getAdapter().getItem(i)));
        }
        assertTrue("Office is offered", office0 >= 0);
        list.performItemClick(list.getChildAt(office0), office0, office0);
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());

        List<TodoListItem> there = todos(office);
        assertEquals(1, there.size());
        assertEquals("Book the van", ((Task) there.get(0)).getName());
        assertEquals("Saturday morning", ((Task) there.get(0)).getNote());
        assertEquals(1, todos(move).size());
    }
}

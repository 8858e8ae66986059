package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import com.talmelor.summitven.R;
import partc.LaunchApp;

/**
 * G1.3: in a conversation, the Actions tab lists its to-do; the to-do's details offer Delete,
 * which (confirmed) deletes it: the details close and the tab no longer lists it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DeleteTodoFromChatTest {

    @Test
    public void deleteOnTheTodoDetailsDeletesIt() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Move", bo);
        ApiRequest todo = new ApiRequest("CREATE_TODO");
        todo.setObjectId(board);
        todo.addParam("name", "Pack the kitchen");
        todo.addParam("assignee", client.getUserId());
        assertTrue(client.send(todo, null).isSuccess());

        Activity chat = ConversationScreens.open("Move");
        ConversationScreens.tab(chat, chat.getString(R.string.Actions));
        row(chat, "Pack the kitchen").performClick();
        ShadowLooper.idleMainLooper();
        Activity details = ConversationScreens.started(chat);
        assertEquals("Delete", String.valueOf(Shadows.shadowOf(details).getOptionsMenu().findItem(1002).getTitle()));
        Shadows.shadowOf(details).clickMenuItem(1002);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue("the details close", details.isFinishing());
        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(board);
        read.addParam("property", "todos");
        assertTrue("the to-do is deleted", client.send(read, null).getData().getList("todos").isEmpty());
        chat = ConversationScreens.open("Move");
        ConversationScreens.tab(chat, chat.getString(R.string.Actions));
        LaunchApp.screenshot(chat, "g-todo-deleted.png");
        assertNull("still listed", row(chat, "Pack the kitchen"));
    }

    /** The Actions tab's row whose title is name, or null. */
    private static View row(Activity chat, String name) {
        ConversationScreens.layout(chat);
        RecyclerView list = chat.findViewById(R.id.recyclerview_actions);
        assertNotNull(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
        }
        return null;
    }
}

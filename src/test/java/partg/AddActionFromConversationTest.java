package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.api.ApiClient;
import app.config.R;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import com.belrazo.binder.ui.action.NewActionActivity;
import partc.LaunchApp;

/**
 * G1.2: in a conversation, the files tab's add menu lists the kinds of action; "New to-do" opens
 * the new-action screen, and the to-do typed there is stored in the conversation (a form from the
 * content library's form template: FormFillTest).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AddActionFromConversationTest {

    @Test
    public void newTodoFromTheActionsTab() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Move", bo, cy);

        Activity chat = ConversationScreens.open("Move");
        ConversationScreens.tab(chat, chat.getString(R.string.FILES));
        ConversationScreens.menuItem(chat, R.id.files_add, "New to-do");

        Activity editor = ConversationScreens.started(chat);
        titleAssignBoAndReview(editor, "Pack the kitchen");
        LaunchApp.screenshot(editor, "g-preview.png");
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Send");
        assertTrue(editor.isFinishing());

        List<ResponseData> made = transactions(client, board);
        assertEquals(1, made.size());
        app.model.Transaction todo = new app.model.Transaction(board, made.get(0).getString("id"));
        assertEquals("Pack the kitchen", todo.getTitle());
        assertEquals(bo, todo.getSteps().get(0).getAssignee().getUserId());
    }

    /** On the new-action editor: types the title, Next, assigns Bo, Next to the review. */
    private static void titleAssignBoAndReview(Activity editor, String title) {
        assertTrue(editor instanceof NewActionActivity);
        ((EditText) editor.findViewById(R.id.input_title)).setText(title);
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Add assignee");
        ConversationScreens.pickMember(editor, "Bo");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
    }

    private static List<ResponseData> transactions(ApiClient client, String board) {
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        return client.send(list, null).getData().getList("transactions");
    }
}

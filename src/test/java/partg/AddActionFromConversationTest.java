package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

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
 * the new-action screen, and the to-do typed there is stored in the conversation. A form is made
 * from a form template of the content library (the menu's Content library, the library's board,
 * the template's preview, Use).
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

    @Test
    public void newFormFromALibraryTemplate() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Deal", bo);
        String library = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Templates"), null)
                .getData().getString("board_id");
        ApiRequest mark = new ApiRequest("UPDATE_BOARD");
        mark.setBinderId(library);
        mark.addParam("is_content_library", true);
        assertTrue(client.send(mark, null).isSuccess());
        ApiRequest template = new ApiRequest("CREATE_TRANSACTION");
        template.setObjectId(library);
        template.addParam("title", "Intake form");
        template.addParam("type", 50);
        assertTrue(client.send(template, null).isSuccess());

        Activity chat = ConversationScreens.open("Deal");
        ConversationScreens.tab(chat, chat.getString(R.string.FILES));
        ConversationScreens.menuItem(chat, R.id.files_add, chat.getString(R.string.files_content_library));
        Activity libraryScreen = ConversationScreens.started(chat);
        tapRow(libraryScreen, "Templates");
        Activity boardScreen = ConversationScreens.started(libraryScreen);
        tapRow(boardScreen, "Intake form");
        Activity preview = ConversationScreens.started(boardScreen);
        ConversationScreens.layout(preview);
        ConversationScreens.tap(preview.getWindow().getDecorView(), "Use");

        Activity editor = ConversationScreens.started(preview);
        titleAssignBoAndReview(editor, "Allergies");
        assertTrue("the review names the assignee", ConversationScreens.find(editor.getWindow().getDecorView(), "Bo B") != null);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Send");
        assertTrue(editor.isFinishing());

        List<ResponseData> made = transactions(client, board);
        assertEquals(1, made.size());
        app.model.Transaction form = new app.model.Transaction(board, made.get(0).getString("id"));
        assertEquals("Allergies", form.getTitle());
        assertEquals(50, form.getType());
        assertEquals(bo, form.getSteps().get(0).getAssignee().getUserId());
    }

    /** Taps the row of the screen's list that shows text. */
    private static void tapRow(Activity screen, String text) {
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ConversationScreens.find(list.getChildAt(i), text) != null) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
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

package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import com.talmelor.summitven.R;
import tests.start.LaunchApp;

/**
 * Ann asks Bo from their conversation to acknowledge; Bo opens it from his Actions
 * tab (titled with Ann's name), taps Acknowledge, and the screen and his Actions tab show it done.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AcknowledgeFromChatTest {

    @Test
    public void annAsksBoWhoAcknowledges() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Site", bo);

        Activity chat = ConversationScreens.open("Site");
        ConversationScreens.tab(chat, chat.getString(R.string.FILES));
        ConversationScreens.menuItem(chat, R.id.files_add, "New acknowledgement");
        Activity editor = ConversationScreens.started(chat);
        ((EditText) editor.findViewById(R.id.input_title)).setText("Read the safety rules");
        ConversationScreens.layout(editor);
        // the title bar reads the screen's own title, not the app's name beside it
        assertEquals("", String.valueOf(((androidx.appcompat.app.AppCompatActivity) editor).getSupportActionBar().getTitle()));
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
        LaunchApp.screenshot(editor, "g-ack-assignees.png");
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Add assignee");
        ConversationScreens.pickMember(editor, "Bo");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Send");
        assertTrue(editor.isFinishing());
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        List<ResponseData> made = client.send(list, null).getData().getList("transactions");
        assertEquals(1, made.size());
        assertEquals(20, new app.model.Transaction(board, made.get(0).getString("id")).getType());
        // the chat tells the action sent
        ConversationScreens.tab(chat, "Chat");
        ConversationScreens.layout(chat);
        LaunchApp.screenshot(chat, "g-ack-chat.png");
        assertNotNull(ConversationScreens.find(chat.getWindow().getDecorView(),
                "You assigned the Acknowledgement \"Read the safety rules\" to Bo"));
        java.util.ArrayList<android.view.View> lines = new java.util.ArrayList<>();
        chat.getWindow().getDecorView().findViewsWithText(lines, "You assigned the Acknowledgement", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals("one line for the action", 1, lines.size());

        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        ActionScreens.Opened details = ActionScreens.openFromActionsTab("Read the safety rules");
        assertEquals("Ann A", String.valueOf(details.screen.getSupportActionBar().getTitle()));
        ConversationScreens.tap(details.screen.getWindow().getDecorView(), "Acknowledge");
        ConversationScreens.layout(details.screen);
        LaunchApp.screenshot(details.screen, "g-ack-done.png");
        assertNotNull("the screen shows it acknowledged",
                ConversationScreens.find(details.screen.getWindow().getDecorView(), "Acknowledged"));
        List<String> mine = ActionScreens.yourTurn(details.main);
        LaunchApp.screenshot(details.main, "g-ack-tab.png");
        assertTrue("no longer my turn: " + mine, !mine.contains("Read the safety rules"));
    }
}

package tests.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.RelationServiceImpl;
import app.meet.ServiceTestAccounts;
import app.model.Feed;
import app.model.Room;
import app.protocol.ApiRequest;

/**
 * A tap on a conversation of the Chats tab shows its chat tab; a message typed there and
 * sent is in the conversation's feed and listed on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenSendTest {

    @Test
    public void messageTypedInTheChatTabIsSentAndListed() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "cs@example.com", "pw", "Cara", "S").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Launch"), null)
                .getData().getString("board_id");
        OpenChat.ChatActivity screen = ChatTabTest.open("Launch");

        EditText input = screen.findViewById(IdRes.chat2_input);
        assertNotNull("the chat tab is shown", input);
        input.setText("Kick-off at nine");
        screen.findViewById(IdRes.chat2_send).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", input.getText().toString());

        RecyclerView list = screen.findViewById(IdRes.chat2_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(IdRes.rich_text)).getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("Kick-off at nine"));

        RelationServiceImpl feed = new RelationServiceImpl();
        Room room = new Room();
        room.setBoardId(boardId);
        feed.observeGroups(room, new app.meet.RelationService.EmptyRelationListener() {
            public void onContactsAdded(List<Feed> added) { }
            public void onContactsUpdated(List<Feed> updated) { }
            public void onContactsRemoved(List<Feed> removed) { }
        });
        List<Collection<Feed>> loaded = new ArrayList<>();
        feed.loadContacts(ChatMessagesTest.into(loaded));
        ShadowLooper.idleMainLooper();
        boolean inFeed = false;
        for (Feed f : loaded.get(0)) {
            inFeed |= f.getBoardComment() != null && "Kick-off at nine".equals(f.getBoardComment().getText());
        }
        assertTrue(inFeed);
    }

    /** A message another member posts shows on the open chat screen, with who wrote it. */
    @Test
    public void messageAnotherMemberPostsShowsOnTheOpenScreen() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B");
        String bo = client.getUserId();
        ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C");
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "al@example.com", "pw-a", "Al", "A").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Ops"), null)
                .getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(boardId);
        invite.addParam("user_ids", java.util.Arrays.asList(bo, cy));
        assertTrue(client.send(invite, null).isSuccess());
        OpenChat.ChatActivity screen = ChatTabTest.open("Ops");
        RecyclerView list = screen.findViewById(IdRes.chat2_list);
        int before = list.getAdapter().getItemCount();

        ApiRequest post = new ApiRequest("CREATE_COMMENT");
        post.setBinderId(boardId);
        post.addParam("text", "Server is back");
        assertTrue(app.api.LocalService.getInstance().execute(bo, post, null).isSuccess());
        ShadowLooper.idleMainLooper();

        assertEquals(before + 1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        android.view.View row = list.getLayoutManager().findViewByPosition(before);
        assertEquals("Server is back", ((TextView) row.findViewById(IdRes.rich_text)).getText().toString());
        assertEquals("Bo B", ((TextView) row.findViewById(IdRes.sender_name)).getText().toString());
    }

    /** The chat tab opens on the messages already in the conversation, oldest first (ChatPresenterImpl's load). */
    @Test
    public void messagesPostedBeforeOpeningAreListedInOrder() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ol@example.com", "pw", "Ola", "L").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Log"), null)
                .getData().getString("board_id");
        for (String text : new String[]{"first", "second"}) {
            ApiRequest post = new ApiRequest("CREATE_COMMENT");
            post.setBinderId(boardId);
            post.addParam("text", text);
            assertTrue(client.send(post, null).isSuccess());
        }
        RecyclerView list = ChatTabTest.open("Log").findViewById(IdRes.chat2_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(IdRes.rich_text)).getText().toString());
        }
        assertEquals(java.util.Arrays.asList("first", "second"), shown.subList(shown.size() - 2, shown.size()));
    }
}

package tests.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.meet.BinderInteractor;
import app.meet.RelationServiceImpl;
import app.meet.ServiceTestAccounts;
import app.model.Feed;
import app.model.Room;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;

/** A read chat marked unread from one message on counts that message and the later ones unread again. */
@RunWith(RobolectricTestRunner.class)
public class MarkUnreadTest {

    private static long unread(ApiClient client, String boardId) {
        ApiRequest list = new ApiRequest("RETRIEVE_LIST").addParam("property", "boards");
        list.setObjectId(client.getUserId());
        for (ResponseData entry : client.send(list, null).getData().getList("boards")) {
            if (boardId.equals(entry.getString("board_id"))) return entry.getLong("feed_unread_count");
        }
        throw new AssertionError("no entry for " + boardId);
    }

    @Test
    public void markedMessageAndLaterOnesCountUnread() {
        ApiClient client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A");
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Unread"), null).getData().getString("board_id");
        Room room = new Room();
        room.setBoardId(boardId);
        RelationServiceImpl chat = new RelationServiceImpl();
        chat.observeGroups(room, new ChatMessagesTest.Listener());
        List<Feed> sent = new ArrayList<>();
        for (String t : new String[]{"one", "two", "three"}) chat.createContact(t, null, null, null, ChatMessagesTest.into(sent));
        ShadowLooper.idleMainLooper();
        assertEquals(0, unread(client, boardId));

        new BinderInteractor(room).setFeedUnread(sent.get(1), null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, unread(client, boardId));
    }
}

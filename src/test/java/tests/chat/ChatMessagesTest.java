package tests.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.meet.RelationService;
import app.meet.RelationServiceImpl;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.Feed;
import app.model.Room;
import app.protocol.ApiRequest;

/**
 * The rules of the chat's feed service that the launcher tests don't reach: a page of
 * feeds starts at its offset and holds at most its limit, a voice clip is sent as a media message
 * of whole seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {

    static class Listener extends RelationService.EmptyRelationListener {
        final List<Feed> added = new ArrayList<>();
        final List<Feed> removed = new ArrayList<>();
        public void onContactsAdded(List<Feed> feeds) { added.addAll(feeds); }
        public void onContactsUpdated(List<Feed> feeds) { }
        public void onContactsRemoved(List<Feed> feeds) { removed.addAll(feeds); }
    }

    static <T> ResultCallback<T> into(List<T> out) {
        return new ResultCallback<T>() {
            @Override
            public void onSuccess(T t) { out.add(t); }

            @Override
            public void onError3(int code, String message) { throw new AssertionError(code + " " + message); }
        };
    }

    private static String bob;

    private static String conversation(ApiClient client) {
        ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B");
        bob = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Plans"), null).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(boardId);
        invite.addParam("user_ids", Collections.singletonList(bob));
        assertTrue(client.send(invite, null).isSuccess());
        return boardId;
    }

    private static String text(Feed feed) {
        return feed.getBoardComment() == null ? null : feed.getBoardComment().getText();
    }

    @Test
    public void pageStartsAtTheOffsetAndHoldsAtMostTheLimit() {
        ApiClient client = ServiceTestAccounts.freshService();
        String boardId = conversation(client);
        Room room = new Room();
        room.setBoardId(boardId);
        RelationServiceImpl chat = new RelationServiceImpl();
        chat.observeGroups(room, new Listener());
        List<Feed> sent = new ArrayList<>();
        for (String t : new String[]{"one", "two", "three", "four"}) {
            chat.createContact(t, null, null, null, into(sent));
        }
        ShadowLooper.idleMainLooper();
        List<Collection<Feed>> all = new ArrayList<>();
        chat.loadContacts(into(all));
        List<Collection<Feed>> page = new ArrayList<>();
        chat.loadContactsPage(null, 1, 2, into(page));
        ShadowLooper.idleMainLooper();
        List<Feed> everything = new ArrayList<>(all.get(0));
        List<Feed> got = new ArrayList<>(page.get(0));
        assertEquals(2, got.size());
        assertEquals(everything.get(1).getId(), got.get(0).getId());
        assertEquals(everything.get(2).getId(), got.get(1).getId());
        assertNotNull(text(got.get(1)));
    }

    @Test
    public void voiceClipIsSentAsAMediaMessageOfWholeSeconds() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String boardId = conversation(client);
        Room room = new Room();
        room.setBoardId(boardId);
        RelationServiceImpl chat = new RelationServiceImpl();
        Listener listener = new Listener();
        chat.observeGroups(room, listener);
        ShadowLooper.idleMainLooper();
        java.io.File clip = java.io.File.createTempFile("voice", ".m4a");
        java.nio.file.Files.write(clip.toPath(), new byte[]{1, 2, 3, 4});
        int before = listener.added.size();

        List<Void> done = new ArrayList<>();
        chat.sendVoiceMessage(null, clip.getPath(), 2300, null, into(done));
        ShadowLooper.idleMainLooper();
        assertEquals(1, done.size());
        app.model.Comment voice = listener.added.get(before).getBoardComment();
        assertTrue(voice.hasMedia());
        assertEquals(3000, voice.getMediaDuration());
    }
}

package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.callback.CompletionListener;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.meet.SessionManager;
import app.model.User;
import chat.ChatStarter;

/** I3: "chat" on another user's profile opens one conversation with that user, made once and then reused. */
@RunWith(RobolectricTestRunner.class)
public class StartChatFromProfileTest {

    @Test
    public void chatWithUserIsCreatedWithThemAndReused() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw", "Bob", "B").isSuccess());
        User bob = SessionManager.getInstance().getCurrentUser();
        String bobId = bob.getUserId();
        assertNotNull(bobId);
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());

        String first = start(bob);
        assertNotNull(first);
        assertEquals(first, AppContext.get().getChannelManager().findDirectBinder(bobId).getBoardId());
        assertEquals(first, start(bob));
    }

    private static String start(User user) {
        List<String> ids = new ArrayList<>();
        new ChatStarter(true, new CompletionListener<String>() {
            @Override
            public void onCompleted(String boardId) {
                ids.add(boardId);
            }
        }).start(user);
        assertEquals(1, ids.size());
        return ids.get(0);
    }
}

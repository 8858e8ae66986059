package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.core.AppContext;
import app.protocol.ApiRequest;

/**
 * The presence manager's "who of my contacts is online": someone the user shares a conversation
 * with shows once available, and no longer once busy; asked for by account, the status reads busy.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPresenceTest {

    @Test
    public void onlineContactsFollowTheirStatus() {
        ApiClient client = ServiceTestAccounts.freshService();
        String bob = ServiceTestAccounts.signUp(client, "bob@example.com", "pw", "Bob", "B").getData().getString("user_id");
        ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A");
        ApiRequest chat = new ApiRequest("CREATE_CONVERSATION");
        chat.addParam("emails", Arrays.asList("bob@example.com"));
        assertTrue(client.send(chat, null).isSuccess());

        setStatus(client, "bob@example.com", PresenceApi.STATUS_ONLINE);
        assertEquals(Arrays.asList(bob), onlineContacts(client));

        setStatus(client, "bob@example.com", PresenceApi.STATUS_BUSY);
        assertTrue(onlineContacts(client).isEmpty());

        int[] seen = new int[1];
        AppContext.getInstance().getPresenceManager().requestPresence(new app.model.Account2(bob, null), new ResultCallback<PresenceApi.PresenceStatus>() {
            @Override
            public void onSuccess(PresenceApi.PresenceStatus status) {
                seen[0] = status.getStatus();
            }
        });
        assertEquals(PresenceApi.STATUS_BUSY, seen[0]);
    }

    private static void setStatus(ApiClient client, String email, int status) {
        ServiceTestAccounts.signIn(client, email, "pw");
        AppContext.getInstance().getPresenceManager().updateStatus(status, "", null, null, null);
    }

    private static List<String> onlineContacts(ApiClient client) {
        ServiceTestAccounts.signIn(client, "ann@example.com", "pw");
        List<String> ids = new ArrayList<>();
        AppContext.getInstance().getPresenceManager().queryAllContacts(new ResultCallback<List<PresenceApi.PresenceStatus>>() {
            @Override
            public void onSuccess(List<PresenceApi.PresenceStatus> statuses) {
                for (PresenceApi.PresenceStatus s : statuses) ids.add(s.getUserId());
            }
        });
        return ids;
    }
}

package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.api.ApiClient;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * Models read what the service stores: a conversation created through the client reads back by
 * its user's entry, and reads follow later changes.
 */
@RunWith(RobolectricTestRunner.class)
public class UserBinderReadTest {
    private ApiClient client;

    @Before
    public void setUp() {
        client = ServiceTestAccounts.freshService();
    }

    private UserBinder createBoard(String name) {
        ApiRequest req = new ApiRequest("CREATE_BOARD");
        req.addParam("name", name);
        ApiResponse resp = client.send(req, null);
        assertTrue(resp.toString(), resp.isSuccess());
        UserBinder binder = new UserBinder();
        binder.setId(resp.getData().getString("id"));
        binder.setIdentifier(client.getUserId());
        return binder;
    }

    @Test
    public void createdConversationReadsItsNameMembersAndRenames() {
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());

        UserBinder binder = createBoard("Kitchen remodel");
        assertEquals("Kitchen remodel", binder.getName());
        assertEquals(1, binder.getTotalMembers());
        assertTrue(binder.isOwner());

        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(binder.getBoardId());
        invite.putParam("emails", Arrays.asList("bob@example.com"));
        assertTrue(client.send(invite, null).isSuccess());
        assertEquals(2, binder.getTotalMembers());

        ApiRequest rename = new ApiRequest("UPDATE_BOARD");
        rename.setBinderId(binder.getBoardId());
        rename.putParam("name", "Kitchen");
        assertTrue(client.send(rename, null).isSuccess());
        assertEquals("Kitchen", binder.getName());
    }

    @Test
    public void markAsReadClearsTheUnreadCountOthersCaused() {
        ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A");
        String annBoard = createBoard("Plans").getBoardId();
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(annBoard);
        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B");
        String bobId = client.getUserId();
        ServiceTestAccounts.signOut(client);

        ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a");
        invite.putParam("user_ids", Arrays.asList(bobId));
        assertTrue(client.send(invite, null).isSuccess());
        ApiRequest todo = new ApiRequest("CREATE_TODO");
        todo.setTargetId(annBoard);
        todo.addData("name", "Measure the walls");
        assertTrue(client.send(todo, null).isSuccess());

        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b");
        UserBinder bobsEntry = new UserBinder();
        bobsEntry.setIdentifier(client.getUserId());
        bobsEntry.setId(client.getStringListProperty(client.getUserId(), "", "boards").get(0));
        assertEquals("Plans", bobsEntry.getName());
        assertTrue(bobsEntry.getFeedUnreadCount() > 0);
        assertFalse(bobsEntry.isOwner());

        AtomicBoolean done = new AtomicBoolean();
        bobsEntry.markAsRead(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                done.set(true);
            }
        });
        assertTrue(done.get());
        assertEquals(0, bobsEntry.getFeedUnreadCount());
    }
}

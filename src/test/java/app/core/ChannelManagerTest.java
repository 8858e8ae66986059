package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/** A conversation of two people is their channel; a third member makes it a group. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    @Test
    public void twoPersonConversationIsTheChannelWithThatPerson() {
        ApiClient client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "bob@example.com", "pw", "Bob", "B");
        String bob = client.getUserId();
        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signUp(client, "cat@example.com", "pw", "Cat", "C");
        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A");

        ApiRequest chat = new ApiRequest("CREATE_CONVERSATION");
        chat.addParam("emails", Arrays.asList("bob@example.com"));
        String boardId = client.send(chat, null).getData().getString("board_id");

        ChannelManager channels = AppContext.getInstance().getChannelManager();
        UserBinder withBob = channels.getBinderByUserId(bob);
        assertNotNull(withBob);
        assertEquals(boardId, withBob.getBoardId());
        assertEquals(bob, ChannelManager.findPeerMember(withBob).getUserId());

        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(boardId);
        invite.putParam("emails", Arrays.asList("cat@example.com"));
        client.send(invite, null);
        assertNull("three members make a group, not a channel", channels.getBinderByUserId(bob));
    }
}

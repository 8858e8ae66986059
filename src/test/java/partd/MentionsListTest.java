package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.data.Resource;
import app.meet.ServiceTestAccounts;
import app.mention.MentionItem;
import app.mention.MentionsViewModel;
import app.protocol.ApiRequest;

/**
 * D5: a message that mentions a member puts its chat on that member's mentions list, with the
 * sender and the message; dismissing it takes it off the list on the service.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionsListTest {

    @Test
    public void mentionIsListedAndDismissed() {
        ApiClient client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "bob@example.com", "secret12", "Bob", "Ray");
        ServiceTestAccounts.signUp(client, "ann@example.com", "secret12", "Ann", "Lee");
        String bobId = ServiceTestAccounts.signIn(client, "bob@example.com", "secret12").getData().getString("user_id");
        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signIn(client, "ann@example.com", "secret12");
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Q3 plan"), null)
                .getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setObjectId(boardId);
        invite.addParam("user_ids", Arrays.asList(bobId));
        client.send(invite, null);
        ApiRequest message = new ApiRequest("CREATE_COMMENT");
        message.setObjectId(boardId);
        message.addParam("text", "@Bob Ray please review the numbers");
        message.addParam("mentioned_user_ids", Arrays.asList(bobId));
        assertTrue(client.send(message, null).isSuccess());
        ServiceTestAccounts.signOut(client);

        ServiceTestAccounts.signIn(client, "bob@example.com", "secret12");
        MentionsViewModel viewModel = new MentionsViewModel();
        viewModel.loadMentions(false);
        Resource<List<MentionItem>> loaded = viewModel.getMentions().getValue();
        assertEquals(Resource.Status.COMPLETED, loaded.getStatus());
        assertEquals(1, loaded.getData().size());
        MentionItem item = loaded.getData().get(0);
        assertEquals(boardId, item.getText());
        assertEquals("Ann Lee", item.getSenderName());
        assertEquals("@Bob Ray please review the numbers", item.getMessage().getText());
        assertFalse(viewModel.getPaging().hasMore());

        viewModel.dismissItem(item);
        assertEquals(Resource.Status.COMPLETED, viewModel.getDismissItemResult().getValue().getStatus());
        viewModel.loadMentions(false);
        assertEquals(0, viewModel.getMentions().getValue().getData().size());
    }
}

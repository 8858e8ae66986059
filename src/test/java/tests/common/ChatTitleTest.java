package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.util.BinderUtil;
import app.util.ChatCodeUtil;

/** A conversation is shown under its name, and its code is the name's initials. */
@RunWith(RobolectricTestRunner.class)
public class ChatTitleTest {

    @Test
    public void namedBoardShowsItsNameAndInitials() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw", "Tia", "T").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "design review");
        String boardId = client.send(create, null).getData().getString("board_id");

        UserBinder binder = AppContext.getInstance().getChannelManager().getBinderById(boardId);
        assertNotNull(binder);
        assertEquals("design review", BinderUtil.getBinderTitle(binder));
        assertEquals("DR", ChatCodeUtil.generateCode(binder));
        assertEquals("", BinderUtil.getBinderTitle(null));
    }
}

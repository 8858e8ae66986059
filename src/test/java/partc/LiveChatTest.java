package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.api.LocalService;
import app.api.LocalServiceChannels;
import app.config.AppServices;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import sdk.ChatItem;
import sdk.LiveChatStatus;

/** C14: signing in subscribes to the org's live chat channels, and the host hears their status change. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    @Test
    public void signedInUserHearsLiveChatStatusChange() {
        // the client the app registered its delegate on at start
        ApiClient client = ClientFactory.getApiClient();
        LocalService service = LocalService.getInstance();
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "lc@example.com")
                .addParam("password", "pw-1").addParam("first_name", "Lu"), null).isSuccess());
        String orgId = client.getOrgId();
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Support chat"), null)
                .getData().getString("board_id");
        LocalServiceChannels.addRoutingChannel(service, orgId, "Support", boardId);
        LocalServiceChannels.setRoutingStatus(service, boardId, 10);
        client.send(new ApiRequest("LOGOUT"), null);

        List<ChatItem> heard = new ArrayList<>();
        AppServices.getClientDelegate().setLiveChatsListener(heard::addAll);
        assertTrue(client.send(new ApiRequest("LOGIN").addParam("email", "lc@example.com")
                .addParam("password", "pw-1"), null).isSuccess());

        // an agent picks the chat up; the next status poll reports it
        LocalServiceChannels.setRoutingStatus(service, boardId, 20);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(1, heard.size());
        assertEquals("Support", heard.get(0).getName());
        assertEquals(LiveChatStatus.MEPLiveChatInProgress, heard.get(0).getStatus());
    }

    /** Each live chat conversation on the Chats tab is named after its own channel. */
    @Test
    public void chatsTabNamesEachLiveChatByItsChannel() throws Exception {
        ApiClient client = app.meet.ServiceTestAccounts.freshService();
        LocalService service = LocalService.getInstance();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "lc2@example.com").addParam("password", "pw-1"), null);
        for (String channel : new String[]{"Billing help", "Tech support"}) {
            String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", channel + " chat"), null).getData().getString("board_id");
            LocalServiceChannels.addRoutingChannel(service, client.getOrgId(), channel, board);
        }
        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) LaunchApp.launch();
        assertNotNull(partd.TimelineTabTest.row(main, "Billing help"));
        assertNotNull(partd.TimelineTabTest.row(main, "Tech support"));
    }
}

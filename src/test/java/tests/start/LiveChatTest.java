package tests.start;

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

/** Signing in subscribes to the org's live chat channels, and the host hears their status change. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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

    /** Each live chat on the Chats tab is named after its channel; opened, its status card follows the agent. */
    @Test
    public void chatsTabNamesEachLiveChatByItsChannel() throws Exception {
        ApiClient client = app.meet.ServiceTestAccounts.freshService();
        LocalService service = LocalService.getInstance();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "lc2@example.com").addParam("password", "pw-1"), null);
        String board = null;
        for (String channel : new String[]{"Billing help", "Tech support"}) {
            board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", channel + " chat"), null).getData().getString("board_id");
            LocalServiceChannels.addRoutingChannel(service, client.getOrgId(), channel, board);
        }
        LocalServiceChannels.setRoutingStatus(service, board, 10);
        // signed in again, heard by the app's delegate as it hears the client it started with,
        // the user's live chats are those of the org's channels
        client.send(new ApiRequest("LOGOUT"), null);
        livechat.LiveChatManager.getInstance().cleanup();
        AppServices.getClientDelegate().register(org.robolectric.RuntimeEnvironment.getApplication());
        client.send(new ApiRequest("LOGIN").addParam("email", "lc2@example.com").addParam("password", "pw-1"), null);
        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) LaunchApp.launch();
        assertNotNull(tests.home.TimelineTabTest.row(main, "Billing help"));
        assertNotNull(tests.home.TimelineTabTest.row(main, "Tech support"));
        tests.home.TimelineTabTest.row(main, "Tech support").performClick();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        android.app.Activity chat = org.robolectric.Robolectric.buildActivity(com.belrazo.mepsdk.domain.OpenChat.ChatActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        android.widget.TextView status = chat.findViewById(app.config.IdRes.acd_status_title);
        assertEquals("Chat opened", status.getText().toString());

        // an agent picks the chat up: the next live chat report turns the card
        LocalServiceChannels.setRoutingStatus(service, board, 20);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Connected to an agent", status.getText().toString());
        LaunchApp.screenshot(chat, "livechat.png");
        android.widget.Button end = chat.findViewById(app.config.IdRes.acd_action_button);
        assertEquals("End chat", end.getText().toString());
        end.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("This chat is closed", status.getText().toString());
        assertEquals(40L, client.getLongProperty(board, "", "acd_sr_status"));
    }
}

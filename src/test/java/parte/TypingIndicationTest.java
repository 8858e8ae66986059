package parte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.api.LocalService;
import app.core.ClientFactory;
import app.meet.BinderInteractor;
import app.meet.RemoteApi;
import app.meet.ServiceTestAccounts;
import app.model.BinderMember;
import app.model.Room;
import app.protocol.ApiRequest;

/** E1.2 typing: while one member types in a chat, the other member's open chat hears who types; the typist does not. */
@RunWith(RobolectricTestRunner.class)
public class TypingIndicationTest {

    private static BinderInteractor openChat(ApiClient client, String boardId, List<String> typing) {
        ClientFactory.setApiClient(client);
        BinderInteractor chat = new BinderInteractor(new Room());
        chat.registerListeners(new RemoteApi.SyncListener() {
            @Override
            public void onMemberJoined(BinderMember member, long lastSeen) {
                typing.add(member.getId());
            }
        }, null);
        chat.bindBinderById(boardId, null, null, null);
        return chat;
    }

    @Test
    public void otherMemberSeesWhoIsTyping() {
        LocalService service = LocalService.reset();
        ApiClient ann = new ApiClient(service), bob = new ApiClient(service);
        String bobId = ServiceTestAccounts.signUp(bob, "bob@example.com", "pw", "Bob", "B").getData().getString("user_id");
        String annId = ServiceTestAccounts.signUp(ann, "ann@example.com", "pw", "Ann", "A").getData().getString("user_id");
        String boardId = ann.send(new ApiRequest("CREATE_BOARD").addParam("name", "Plans"), null).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(boardId);
        invite.addParam("user_ids", Collections.singletonList(bobId));
        assertTrue(ann.send(invite, null).isSuccess());

        List<String> bobSees = new ArrayList<>(), annSees = new ArrayList<>();
        openChat(bob, boardId, bobSees);
        BinderInteractor annChat = openChat(ann, boardId, annSees);
        ShadowLooper.idleMainLooper();

        annChat.fetchProfile(null);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(annId), bobSees);
        assertTrue(annSees.isEmpty());
    }
}

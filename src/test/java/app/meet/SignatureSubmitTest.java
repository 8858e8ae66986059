package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.Document2;
import app.model.Room;
import app.protocol.ApiRequest;

/** A signature is finished only once every signer has submitted; a non-signer cannot submit. */
@RunWith(RobolectricTestRunner.class)
public class SignatureSubmitTest {

    private static int submit(String email, String boardId, String sigId) {
        assertTrue(ServiceTestAccounts.signIn(ClientFactory.getApiClient(), email, "pw").isSuccess());
        List<Integer> codes = new ArrayList<>();
        new BinderInteractor(new Room(boardId)).sendInvitation(signature(boardId, sigId), null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                codes.add(200);
            }

            @Override
            public void onError3(int code, String message) {
                codes.add(code);
            }
        });
        ShadowLooper.idleMainLooper();
        return codes.get(0);
    }

    private static Document2 signature(String boardId, String sigId) {
        Document2 d = new Document2();
        d.setBinderId(boardId);
        d.setItemId(sigId);
        return d;
    }

    @Test
    public void finishedAfterEverySignerSubmits() {
        ApiClient ann = ServiceTestAccounts.freshService();
        String bobId = ServiceTestAccounts.signUp(ann, "bob@example.com", "pw", "Bob", "B").getData().getString("user_id");
        ServiceTestAccounts.signUp(ann, "eve@example.com", "pw", "Eve", "E");
        String annId = ServiceTestAccounts.signUp(ann, "ann@example.com", "pw", "Ann", "A").getData().getString("user_id");
        String boardId = ann.send(new ApiRequest("CREATE_BOARD").addParam("name", "Lease"), null).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(boardId);
        invite.addParam("user_ids", Collections.singletonList(bobId));
        assertTrue(ann.send(invite, null).isSuccess());

        List<String> signees = new ArrayList<>();
        for (String who : new String[]{annId, bobId}) {
            ApiRequest signee = new ApiRequest("CREATE_SIGNING_REQUEST");
            signee.setBinderId(boardId);
            signee.addParam("user_id", who);
            signees.add(ann.send(signee, null).getData().getString("id"));
        }
        ApiRequest sig = new ApiRequest("CREATE_BOARD_SIGNATURE");
        sig.setBinderId(boardId);
        sig.addParam("signees", signees);
        String sigId = ann.send(sig, null).getData().getString("id");

        assertEquals(200, submit("ann@example.com", boardId, sigId));
        assertFalse(signature(boardId, sigId).isFinished());
        assertEquals(403, submit("eve@example.com", boardId, sigId));
        assertEquals(200, submit("bob@example.com", boardId, sigId));
        assertTrue(signature(boardId, sigId).isFinished());
    }
}

package parte2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.conversation.InviteEditView;
import app.conversation.ResendInvitePresenter;
import app.meet.RelationInteractorImpl;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.BinderUpdate;
import app.model.Room;
import app.model.UserRelation;

/**
 * E2.2 (invite): a contact invited by email gets the invitation again, at the address typed in
 * the resend screen's edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ResendInvitationTest {

    static class View implements InviteEditView {
        Boolean finished;
        int error;
        public void finishWithResult(boolean ok) { finished = ok; }
        public void showMemberInfo(Room room, UserRelation relation) { }
        public void showEmailExists(BinderUpdate m) { error = -2; }
        public void showPhoneExists(BinderUpdate m) { error = -3; }
        public void showError(int code) { error = code; }
        public void showProgress() { }
        public void hideProgress() { }
    }

    @Test
    public void editedAddressGetsTheInvitationAgain() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        RelationInteractorImpl interactor = new RelationInteractorImpl();
        interactor.init(client, null);
        final UserRelation[] relation = new UserRelation[1];
        interactor.createMention("Bob B", "Bob", "B", "bob@example.com", null, null, "hi", new ResultCallback<UserRelation>() {
            @Override
            public void onSuccess(UserRelation r) { relation[0] = r; }

            @Override
            public void onError3(int code, String message) { }
        });
        ShadowLooper.idleMainLooper();
        assertNotNull(relation[0]);
        String relationId = relation[0].getId();
        assertEquals(100, ((Number) client.getTransport().readProperty(client.getUserId(), relationId, "relation_status")).intValue());

        ResendInvitePresenter presenter = new ResendInvitePresenter();
        presenter.init(relation[0]);
        View view = new View();
        presenter.attachView(view);
        presenter.submitInvite(true, "bob@work.example", "");
        ShadowLooper.idleMainLooper();

        assertEquals(Boolean.TRUE, view.finished);
        assertEquals("bob@work.example", client.getTransport().readProperty(client.getUserId(), relationId, "email"));
        assertEquals(2, ((Number) client.getTransport().readProperty(client.getUserId(), relationId, "invite_count")).intValue());
    }
}

package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.SessionParticipant;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.participant.ParticipantPresenter2;
import com.belrazo.binder.ui.meet.participant.ParticipantView;
import com.belrazo.meetsdk.ModeHandler;
import com.belrazo.meetsdk.Participant;

/**
 * In Ann's meet with Bob, her participants list shows them both; she hands Bob the host role
 * and the meet's host is Bob from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsTest {

    static class View implements ParticipantView {
        List<Participant> items;

        @Override public void setListItems(List<Participant> items) { this.items = items; }
        @Override public void onParticipantUpdated(SessionParticipant p) { }
        @Override public void onParticipantLeft(SessionParticipant p) { }
        @Override public void onInviteSent() { }
        @Override public void onSessionStateChanged() { }
        @Override public void onParticipantJoined(SessionParticipant p) { }
        @Override public void updateMuteState(boolean isMuted) { }
        @Override public void showError(int msg) { }
        @Override public void showAudioUsers(List<ModeHandler.AudioUser> ids) { }
        @Override public void setAudioUsers(List<Participant> ids) { }
        @Override public void showToast(int msg) { }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
    }

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    private static void join(LiveMeetManager manager, String key) {
        AtomicReference<String> joined = new AtomicReference<>();
        manager.joinMeet(key, new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onJoined(String sessionKey) {
                joined.set(sessionKey);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                joined.set("error " + errorCode);
            }
        });
        assertEquals(key, joined.get());
    }

    @Test
    public void theHostSeesEveryoneAndHandsTheHostRoleOver() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LiveMeetManager manager = LiveMeetManager.getInstance();
        AtomicReference<String> key = new AtomicReference<>();
        manager.startMeetWithKey("Design review", null, new LiveMeetManager.StartSessionCallback() {
            @Override
            public void onStarted(String sessionKey) {
                key.set(sessionKey);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                key.set("error " + errorCode);
            }
        });
        manager.cleanup();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        join(manager, key.get());
        manager.cleanup();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        join(manager, key.get());
        assertTrue(manager.isHost());

        ParticipantPresenter2 presenter = new ParticipantPresenter2();
        presenter.onCreate(null);
        View view = new View();
        presenter.onViewCreate(view);
        ShadowLooper.idleMainLooper();
        assertNotNull(view.items);
        assertEquals(2, view.items.size());
        SessionParticipant bobInMeet = null;
        for (Participant p : view.items) {
            if (bob.equals(((SessionParticipant) p).getUserId())) bobInMeet = (SessionParticipant) p;
        }
        assertNotNull(bobInMeet);
        assertFalse(bobInMeet.isLocalUser());

        presenter.makeHost(bobInMeet);
        assertFalse(manager.isHost());
        assertTrue(bobInMeet.isHost());
        presenter.onDestroy();
    }
}

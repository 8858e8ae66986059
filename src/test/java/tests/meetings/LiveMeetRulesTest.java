package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;

/** The rules a live meet rests on: a join needs a started meet, and only its host ends it. */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetRulesTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    private static LiveMeetManager.MeetJoinCallback into(AtomicReference<String> result) {
        return new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onJoined(String sessionKey) {
                result.set(sessionKey);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                result.set("error " + errorCode);
            }
        };
    }

    @Test
    public void anUnknownKeyJoinsNothingAndOnlyTheHostEndsTheMeet() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LiveMeetManager manager = LiveMeetManager.getInstance();

        AtomicReference<String> wrong = new AtomicReference<>();
        manager.joinMeet("000000000", into(wrong));
        assertEquals("error 404", wrong.get());
        assertFalse(LiveMeetManager.isMeetInProgress());

        AtomicReference<String> key = new AtomicReference<>();
        manager.startMeetWithKey("Standup", null, new LiveMeetManager.StartSessionCallback() {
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
        AtomicReference<String> joined = new AtomicReference<>();
        manager.joinMeet(key.get(), into(joined));
        assertEquals(key.get(), joined.get());
        AtomicReference<String> ended = new AtomicReference<>();
        manager.endMeet(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                ended.set("ok");
            }

            @Override
            public void onError(MeetError error) {
                ended.set("error " + error.getCode());
            }
        });
        assertEquals("error 403", ended.get());
        assertTrue(LiveMeetManager.isCurrentMeet(key.get()));
        assertEquals(2, manager.getRosterCount());
    }
}

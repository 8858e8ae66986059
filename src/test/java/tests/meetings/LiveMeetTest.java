package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.Participant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.SessionParticipant;

/**
 * Ann starts a meeting; Bob joins it with its key and shows in the roster; Bob mutes himself
 * and the roster shows him muted; Bob leaves and the roster is Ann alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    private static MeetCallback<Void> into(AtomicReference<String> result) {
        return new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                result.set("ok");
            }

            @Override
            public void onError(MeetError error) {
                result.set("error " + error.getCode());
            }
        };
    }

    private static List<String> names(List<Participant> roster) {
        List<String> names = new ArrayList<>();
        for (Participant p : roster) {
            names.add(((SessionParticipant) p).getString("name"));
        }
        return names;
    }

    @Test
    public void aSecondParticipantJoinsShowsInTheRosterMutesAndLeaves() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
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
        assertEquals(9, key.get().length());
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertTrue(LiveMeetManager.isCurrentMeet(key.get()));
        assertTrue(manager.isHost());
        assertEquals(Collections.singletonList("Ann A"), names(manager.getParticipants()));

        // Bob, on his own device, joins with the key Ann gave him.
        manager.cleanup();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        AtomicReference<String> joined = new AtomicReference<>();
        manager.joinMeet(key.get(), new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onJoined(String sessionKey) {
                joined.set(sessionKey);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                joined.set("error " + errorCode);
            }
        });
        assertEquals(key.get(), joined.get());
        assertFalse(manager.isHost());
        assertEquals(List.of("Ann A", "Bob B"), names(manager.getParticipants()));

        SessionParticipant me = manager.getMyRoster();
        assertNotNull(me);
        AtomicReference<String> muted = new AtomicReference<>();
        manager.mutePeers2(Collections.singletonList(me), into(muted));
        assertEquals("ok", muted.get());
        assertTrue(manager.getVoipProvider().isMuted());
        assertEquals(Participant.AudioStatus.Mute, manager.getMyRoster().getAudioStatus());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AtomicReference<String> camera = new AtomicReference<>();
        manager.turnOnCamera(0, into(camera));
        assertEquals("ok", camera.get());
        assertTrue(manager.isVideoStarted());
        assertEquals(Participant.CameraStatus.InCameraOn, manager.getMyRoster().getCameraStatus());
        manager.turnOffMyVideo2(null);
        assertFalse(manager.isCameraOn());

        // Bob may not unmute Ann, nor mute her: only the host mutes others.
        SessionParticipant ann = (SessionParticipant) manager.getParticipants().get(0);
        AtomicReference<String> refused = new AtomicReference<>();
        manager.mutePeers2(Collections.singletonList(ann), into(refused));
        assertEquals("error 403", refused.get());

        AtomicReference<String> left = new AtomicReference<>();
        manager.leaveMeetGently(into(left));
        assertEquals("ok", left.get());
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertTrue(manager.getParticipants().isEmpty());

        // Ann, back in, sees herself alone; the meet goes on until she ends it.
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        AtomicReference<String> rejoined = new AtomicReference<>();
        manager.joinMeet(key.get(), new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                rejoined.set("error " + errorCode);
            }
        });
        assertNull(rejoined.get());
        assertEquals(Collections.singletonList("Ann A"), names(manager.getParticipants()));
    }
}

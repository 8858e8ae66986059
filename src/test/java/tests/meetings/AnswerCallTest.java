package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.api.ApiClient;
import app.api.LocalService;
import app.call.CallRecord;
import app.call.CallStatus;
import app.config.AppServices;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import ui.call.CallStateManager;
import tests.start.LaunchApp;
import app.protocol.ApiRequest;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import app.call.control.PeerCallController;
import app.callback.CompletionListener;
import callsession.CallSession;
import media.MediaInfo;
import model.CallPeer;
import ui.call.IncomingCallActivity;

/**
 * Bob calls Ann into the meet he starts; her app, launched signed in, rings and names him; Ann
 * answers and is in his meet, her call log reads it connected, and the live meet screen opens; or
 * she declines, her call log reads it declined and the ringer closes; or Bob hangs up (ends his
 * meet) while it rings, and the ringer closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerCallTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    private String ann;
    private String board;

    /** Bob's device calls Ann into a meet it starts; her app, launched signed in, rings. */
    private IncomingCallActivity ring() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        // One client from the app's start, so Ann's device registers for pushes when she signs in.
        client.addUserStateListener((ApiClient.UserStateListener) AppServices.getClientDelegate());
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ann = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LaunchApp.launch();

        LocalService service = LocalService.getInstance();
        board = service.execute(bob, new ApiRequest("START_MEET_SESSION").put("topic", "Bob+Ann"), null).getData().getString("board_id");
        assertTrue(service.execute(bob, new ApiRequest("MEET_INVITE").put("board_id", board)
                .put("user_ids", Collections.singletonList(ann)), null).isSuccess());
        ShadowLooper.idleMainLooper();

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent ring = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        assertEquals("Bob B", ((TextView) activity.findViewById(IdRes.tv_name)).getText().toString());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void answeringOpensTheCallAndLogsItConnected() throws Exception {
        IncomingCallActivity activity = ring();
        LaunchApp.screenshot(activity, "h4-ring.png");
        assertNull("the ringer has no title bar", activity.getSupportActionBar());
        CallRecord call = activity.getIntent().getParcelableExtra("call_item");
        LocalService service = LocalService.getInstance();

        activity.findViewById(IdRes.btn_accept).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(LiveMeetManager.isMeetInProgress());
        assertEquals(service.readProperty(board, "", "meet_session_key"), LiveMeetManager.getInstance().getSessionKey());
        assertEquals(CallStatus.CONNECTED, CallStateManager.getInstance().getSession().getCallStatus());
        Object logged = LocalService.getInstance().readProperty(ann, String.valueOf(call.getId()), "call_status");
        assertEquals((long) CallStatus.CONNECTED.getCode(), ((Number) logged).longValue());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The call screen opens on the answered call and times it.
        LiveMeetActivity callScreen = Robolectric.buildActivity(LiveMeetActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        androidx.fragment.app.Fragment shown = callScreen.getSupportFragmentManager().findFragmentByTag("meet");
        assertTrue(String.valueOf(shown), shown instanceof ui.call.CallFragment);
        TextView timer = shown.getView().findViewById(IdRes.session_timer2);
        TextView status = shown.getView().findViewById(IdRes.call_status);
        assertEquals(android.view.View.VISIBLE, timer.getVisibility());
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(android.view.View.GONE, status.getVisibility());
    }

    @Test
    public void decliningLogsTheCallDeclined() throws Exception {
        IncomingCallActivity activity = ring();
        CallRecord call = activity.getIntent().getParcelableExtra("call_item");
        activity.findViewById(IdRes.btn_reject).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(CallStateManager.getInstance().getLastRingCall());
        Object logged = LocalService.getInstance().readProperty(ann, String.valueOf(call.getId()), "call_status");
        assertEquals((long) CallStatus.DECLINED.getCode(), ((Number) logged).longValue());
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertTrue("the ringer closes once declined", activity.isFinishing());
    }

    /** A status the call controller gives a call is written to the signed-in user's call log. */
    @Test
    public void aStatusTheControllerGivesIsWrittenToTheCallLog() throws Exception {
        IncomingCallActivity activity = ring();
        CallRecord call = activity.getIntent().getParcelableExtra("call_item");
        PeerCallController.updateCallLog(call, CallStatus.FAILED, null);
        ShadowLooper.idleMainLooper();
        Object logged = LocalService.getInstance().readProperty(ann, String.valueOf(call.getId()), "call_status");
        assertEquals((long) CallStatus.FAILED.getCode(), ((Number) logged).longValue());
    }

    /** A call left ringing reads unanswered in the call log once its ring time has passed, not at once. */
    @Test
    public void aCallLeftRingingIsLoggedUnansweredOnlyAfterItsRingTime() throws Exception {
        IncomingCallActivity activity = ring();
        CallRecord call = activity.getIntent().getParcelableExtra("call_item");
        call.setStatus(CallStatus.RINGING);
        // the ringer screen goes to the background, so its ringtone stops
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        String callId = String.valueOf(call.getId());
        LocalService service = LocalService.getInstance();
        Object before = service.readProperty(ann, callId, "call_status");
        PeerCallController controller = new PeerCallController(call, new CallSession() {
            @Override
            public CallStatus getStatus() {
                return CallStatus.RINGING;
            }

            @Override
            public List<CallPeer> getPeers() {
                return Collections.emptyList();
            }

            @Override
            public MediaInfo getMediaInfo() {
                return null;
            }

            @Override
            public void sendDtmf(char code) {
            }

            @Override
            public void hangup(CompletionListener<String> listener) {
            }
        });
        controller.onEnterCall();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(before, service.readProperty(ann, callId, "call_status"));

        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Object logged = service.readProperty(ann, callId, "call_status");
        assertEquals((long) CallStatus.NO_ANSWER.getCode(), ((Number) logged).longValue());
        controller.onSessionEnded();
    }

    @Test
    public void theCallerHangingUpClosesTheRinger() throws Exception {
        IncomingCallActivity activity = ring();
        LocalService service = LocalService.getInstance();
        String bob = String.valueOf(service.readProperty(board, "", "meet_host"));
        assertTrue(service.execute(bob, new ApiRequest("END_MEET_SESSION").put("board_id", board), null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertTrue("the ringer closes once canceled", activity.isFinishing());
    }
}

package parth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.api.ApiClient;
import app.api.LocalService;
import app.call.CallRecord;
import app.call.CallStatus;
import app.call.CallType;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import ui.call.CallStateManager;
import ui.call.IncomingCallActivity;

/**
 * H4: Bob's call rings on Ann's device; the ringing screen names him; Ann answers and is in the
 * call, her call log reads it connected, and the live meet screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerCallTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void answeringOpensTheCallAndLogsItConnected() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String ann = client.getUserId();

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        CallRecord call = new CallRecord(7001L, ann, null, "bob-id", "Bob B", false, CallType.UC);
        call.setStatus(CallStatus.RINGING);
        Intent ring = new Intent().putExtra("call_item", call);
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup();
        IncomingCallActivity activity = screen.get();
        assertEquals("Bob B", ((TextView) activity.findViewById(IdRes.tv_name)).getText().toString());

        activity.findViewById(IdRes.btn_accept).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(LiveMeetManager.isMeetInProgress());
        assertEquals(CallStatus.CONNECTED, CallStateManager.getInstance().getSession().getCallStatus());
        Object logged = LocalService.getInstance().readProperty(ann, "7001", "call_status");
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
}

package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.call.CallStatus;
import app.session.MeetResult;
import ui.call.CallStateManager;

/**
 * The call screens follow a call session through CallStateManager, which turns the session's
 * reconnect and end reports into StateChange events and lets the ended session go.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStateTest {

    static class Session implements MeetResult {
        CallStateListener listener;
        CallStatus status = CallStatus.RINGING;

        @Override
        public void setListener(CallStateListener listener) {
            this.listener = listener;
        }

        @Override
        public CallStatus getCallStatus() {
            return status;
        }
    }

    final List<CallStateManager.State> states = new ArrayList<>();

    @Subscribe
    public void onStateChange(CallStateManager.StateChange change) {
        states.add(change.getState());
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void reconnectAndEndReachTheScreensAndTheEndedSessionIsReleased() {
        Session session = new Session();
        CallStateManager manager = CallStateManager.getInstance();
        manager.setSession(session);
        assertSame(manager, session.listener);

        session.listener.onReconnecting(session);
        session.listener.onReconnected(session);
        session.status = CallStatus.ENDED;
        session.listener.onCallEnded(session);

        assertEquals(List.of(CallStateManager.State.RECONNECTING, CallStateManager.State.RECONNECTED,
                CallStateManager.State.ENDED), states);
        assertNull(manager.getSession());
        assertNull(session.listener);
    }
}

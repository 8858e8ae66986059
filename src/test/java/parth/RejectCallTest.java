package parth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalService;
import app.call.CallRecord;
import app.call.CallStatus;
import app.call.CallType;
import app.meet.ServiceTestAccounts;
import ui.call.CallPresenterImpl;
import ui.call.CallStateManager;
import ui.call.IncomingCallView;

/**
 * H4: a call rings on Ann's device and she rejects it; the call is declined in her call log on
 * the server (where the caller's side reads it) and stops ringing here.
 */
@RunWith(RobolectricTestRunner.class)
public class RejectCallTest {

    static class View implements IncomingCallView {
        boolean dismissed;

        @Override
        public void dismiss() {
            dismissed = true;
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }
    }

    @Test
    public void rejectingDeclinesTheCallInTheCallLog() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String ann = client.getUserId();

        CallRecord call = new CallRecord(4242L, ann, null, "bob-id", "Bob B", false, CallType.UC);
        call.setStatus(CallStatus.RINGING);
        CallStateManager.getInstance().setLastRingCall(call);

        CallPresenterImpl presenter = new CallPresenterImpl();
        presenter.initialize(call);
        View view = new View();
        presenter.attachView(view);
        presenter.rejectCall();
        ShadowLooper.idleMainLooper();
        presenter.unregister();

        assertEquals(CallStatus.DECLINED, call.getStatus());
        assertNull(CallStateManager.getInstance().getLastRingCall());
        Object logged = LocalService.getInstance().readProperty(ann, "4242", "call_status");
        assertEquals((long) CallStatus.DECLINED.getCode(), ((Number) logged).longValue());
        assertTrue(!view.dismissed);
    }
}

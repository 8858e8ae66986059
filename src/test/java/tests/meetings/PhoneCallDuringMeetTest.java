package tests.meetings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.misc.CallReceiver;

/**
 * A phone call rings and is answered while Ann is in a meet; the meet's audio steps aside for
 * the call and comes back when she hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallDuringMeetTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    private static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550100");
    }

    @Test
    public void aPhoneCallTakesTheAudioAndGivesItBack() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LiveMeetManager manager = LiveMeetManager.getInstance();
        manager.startMeetWithKey("Design review", null, null);
        assertTrue(manager.getVoipProvider().isEnabled());

        CallReceiver receiver = new CallReceiver();
        receiver.onReceive(RuntimeEnvironment.getApplication(), phone(TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(manager.getVoipProvider().isEnabled());
        receiver.onReceive(RuntimeEnvironment.getApplication(), phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertFalse(manager.getVoipProvider().isEnabled());
        receiver.onReceive(RuntimeEnvironment.getApplication(), phone(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(manager.getVoipProvider().isEnabled());
    }
}

package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.summitven.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.model.Account;
import app.protocol.ApiRequest;

/**
 * SessionApp's timeout check signs out an account whose session has expired, and the next
 * start shows the sign-in page with the "session expired" dialog; Log In reopens sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    @After
    public void forgetAccounts() {
        for (Account a : new java.util.ArrayList<>(AccountManager.getInstance().getAccounts())) {
            AccountManager.getInstance().unlinkLocal(a, null);
        }
    }

    @Test
    public void expiredSessionSignsOutAndAsksToLogInAgain() throws Exception {
        ApiClient client = app.meet.ServiceTestAccounts.freshService();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "ada@example.com").addParam("password", "pw-1")
                .addParam("org_id", "ada.portal.example"), null);
        client.send(new ApiRequest("LOGOUT"), null);
        StartTest.signInAndLand("ada", "ada@example.com", "pw-1");

        // the session is still valid: the app's next check (every 30 s) changes nothing
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(client.isConnected());

        // its deadline passes: the next check signs it out on this device
        AccountManager.setSessionTimeout("ada.portal.example", System.currentTimeMillis() - 1000);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertFalse(client.isConnected());
        assertNull(AccountManager.getInstance().getAccount("ada.portal.example"));

        Activity reached = LaunchApp.launch();
        assertTrue(reached instanceof OnBoardingActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no session-expired dialog", dialog);
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(reached.getString(R.string.session_expired), title.getText().toString());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        // which offers Log In and Sign Up again
        Activity login = org.robolectric.Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_unlock_log_in).getVisibility());
    }
}

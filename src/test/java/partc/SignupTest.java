package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.signup.SignupFragment;

/** C5: a new person signs up, is signed in and lands; the same address can't sign up twice. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /** A fresh install: the stand-in service starts empty and nobody is signed in. */
    @Before
    public void freshService() {
        app.meet.ServiceTestAccounts.freshService();
    }

    /** The signed-out start's Sign Up. */
    private FragmentActivity showSignup() throws Exception {
        FragmentActivity host = StartTest.signedOutStart(R.id.btn_unlock_sign_up);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SignupFragment);
        return host;
    }

    private void fill(FragmentActivity host, String first, String email, String password) {
        ((EditText) host.findViewById(R.id.et_signup_first_name)).setText(first);
        ((EditText) host.findViewById(R.id.et_signup_email)).setText(email);
        ((EditText) host.findViewById(R.id.et_signup_password)).setText(password);
        host.findViewById(R.id.btn_signup).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newAccountIsSignedInAndLands() throws Exception {
        FragmentActivity host = showSignup();
        fill(host, "Ada", "ada@example.com", "secret-1");

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ApiClient client = ClientFactory.getApiClient();
        assertFalse(client.getSessionKey().isEmpty());
        assertEquals("ada@example.com", com.belrazo.mepsdk.account.AccountManager.getInstance().getCurrentAccount().getEmail());
        client.send(new ApiRequest("LOGOUT"), null);
        assertTrue(client.send(new ApiRequest("LOGIN").addParam("email", "ada@example.com").addParam("password", "secret-1"), null).isSuccess());
    }

    @Test
    public void shortPasswordAndTakenAddressAreRefused() throws Exception {
        FragmentActivity host = showSignup();
        fill(host, "Bo", "bo@example.com", "123");
        TextView error = host.findViewById(R.id.tv_signup_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(shadowOf(host).getNextStartedActivity() == null);

        fill(host, "Bo", "bo@example.com", "long-enough");
        assertTrue(shadowOf(host).getNextStartedActivity() != null);
        ClientFactory.getApiClient().send(new ApiRequest("LOGOUT"), null);

        FragmentActivity again = showSignup();
        fill(again, "Bo", "bo@example.com", "other-password");
        assertTrue(shadowOf(again).getNextStartedActivity() == null);
        assertTrue(ClientFactory.getApiClient().getSessionKey().isEmpty());
        // its Log In: the start's Log In page, the address typed in
        again.findViewById(R.id.btn_signup_outcome).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("bo@example.com", ((EditText) again.findViewById(R.id.edit_email_login)).getText().toString());
    }
}

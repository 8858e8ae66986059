package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalCapHandlers;
import app.api.LocalService;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.signup.SignupFragment;

/** A new person signs up, is signed in and lands; the same address can't sign up twice. */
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

    /** A taken address's Log In: the address typed in, its Log In button can be tapped at once. */
    @Test
    public void takenAddressLogInPageIsReady() throws Exception {
        ApiClient client = ClientFactory.getApiClient();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "cy@example.com").addParam("password", "long-enough"), null);
        client.send(new ApiRequest("LOGOUT"), null);

        FragmentActivity host = showSignup();
        fill(host, "Cy", "cy@example.com", "other-password");
        host.findViewById(R.id.btn_signup_outcome).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cy@example.com", ((EditText) host.findViewById(R.id.edit_email_login)).getText().toString());
        assertTrue(host.findViewById(R.id.btn_login).isEnabled());
    }

    /** A phone given at sign-up beside the email (as an invitation's sign-up sends) signs in; no one else takes it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void phoneGivenAtSignUpSignsIn() throws Exception {
        ApiClient client = ClientFactory.getApiClient();
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "pia@example.com")
                .addParam("phone_number", "+15105550166").addParam("password", "pw-pia")
                .addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null).isSuccess());
        client.send(new ApiRequest("LOGOUT"), null);
        assertFalse(client.send(new ApiRequest("SIGN_UP").addParam("email", "ivo@example.com")
                .addParam("phone_number", "+15105550166").addParam("password", "pw-ivo")
                .addParam("org_id", "acme.portal.example"), null).isSuccess());
        LocalCapHandlers.setOrgCap(LocalService.getInstance(), "acme.portal.example",
                "enable_phone_number_sign_up", true);

        FragmentActivity start = StartTest.portalPage("acme");
        View page = start.getSupportFragmentManager().findFragmentByTag("PwdLoginFragment").getView();
        page.findViewById(R.id.switch_email_or_phone).performClick();
        ((EditText) ((ViewGroup) page.findViewById(R.id.phone_number_view_login)).getChildAt(1)).setText("5105550166");
        ((EditText) start.findViewById(R.id.login_password)).setText("pw-pia");
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(start, "signup-phone-sign-in.png");
        start.findViewById(R.id.login_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pia@example.com", AccountManager.getInstance().getCurrentAccount().getEmail());
    }
}

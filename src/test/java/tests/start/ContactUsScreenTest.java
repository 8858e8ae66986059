package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.api.ApiClient;
import com.belrazo.mepwl.password.ForgotPasswordActivity;
import org.robolectric.Robolectric;
import android.widget.TextView;
import static org.robolectric.Shadows.shadowOf;
import app.meet.ServiceTestAccounts;

/** A signed-out user fills in the contact-us screen and the message reaches support. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ContactUsScreenTest {
    @Test
    public void typedMessageIsSentToSupport() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        client.send(new app.protocol.ApiRequest("SIGN_UP").addParam("email", "amy@example.com").addParam("password", "pw")
                .addParam("org_id", "acme.portal.example"), null);
        client.send(new app.protocol.ApiRequest("LOGOUT"), null);
        // the password page's "Forgot password", then its "Contact us"
        FragmentActivity login = StartTest.portalPage("acme");
        login.findViewById(R.id.text_forget_password).performClick();
        org.robolectric.android.controller.ActivityController<ForgotPasswordActivity> forgot = Robolectric.buildActivity(
                ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        assertEquals("Reset password", forgot.get().getTitle().toString());
        forgot.get().findViewById(R.id.btn_forgot_password_contact_us).performClick();
        FragmentActivity host = Robolectric.buildActivity(ForgotPasswordActivity.ContactUs.class,
                shadowOf(forgot.get()).getNextStartedActivity()).setup().get();
        forgot.pause().stop();

        EditText name = host.findViewById(R.id.et_contact_us_name);
        EditText email = host.findViewById(R.id.et_contact_us_email);
        EditText message = host.findViewById(R.id.et_contact_us_message);
        Button send = host.findViewById(R.id.btn_contact_us_send);
        assertEquals("Contact us", ((androidx.appcompat.widget.Toolbar) host.findViewById(R.id.toolbar_contact_us)).getTitle().toString());
        assertEquals("Your message", message.getHint().toString());
        name.setText("Ann");
        email.setText("not-an-email");
        message.setText("The upload button does nothing");
        assertFalse(send.isEnabled());
        email.setText(" ann@example.com ");
        assertTrue(send.isEnabled());
        send.performClick();
        ShadowLooper.idleMainLooper();

        List<String> ids = client.getStringListProperty("support", "", "messages");
        assertEquals(1, ids.size());
        assertEquals("The upload button does nothing", client.getStringProperty("support", ids.get(0), "message"));
        // back on the forgot-password screen, which says the message went
        assertTrue(host.isFinishing());
        forgot.restart().resume();
        ShadowLooper.idleMainLooper();
        TextView said = forgot.get().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Message sent", said.getText().toString());
        LaunchApp.titleThenBack(forgot.get(), "Reset password");
    }
}

package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
import app.contactus.ContactUsFragment;
import app.meet.ServiceTestAccounts;

/** C10: a signed-out user fills in the contact-us screen and the message reaches support. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsScreenTest {
    @Test
    public void typedMessageIsSentToSupport() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        Activity start = LaunchApp.launch();
        FragmentActivity host = (FragmentActivity) start;
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ContactUsFragment.newInstance("acme.example.com")).commitNow();

        EditText name = host.findViewById(R.id.et_contact_us_name);
        EditText email = host.findViewById(R.id.et_contact_us_email);
        EditText message = host.findViewById(R.id.et_contact_us_message);
        Button send = host.findViewById(R.id.btn_contact_us_send);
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
    }
}

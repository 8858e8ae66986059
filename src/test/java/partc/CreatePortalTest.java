package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.mepwl.taldanix.CreatePortalActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.taldanix.PortalRegisterData;

/** C8: a user whose email was verified names a new portal, and the service creates it with them in it. */
@RunWith(RobolectricTestRunner.class)
public class CreatePortalTest {
    @Test
    public void typedNamesCreateThePortal() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        // what the portal list hands over for an email sign-up: the email and the code it received
        PortalRegisterData data = new PortalRegisterData(400);
        data.setFirstName("ann@example.com");
        data.setLastName("481516");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CreatePortalActivity.class).putExtra("login_data", data);
        CreatePortalActivity activity = Robolectric.buildActivity(CreatePortalActivity.class, open).setup().get();

        EditText fullName = activity.findViewById(R.id.et_fn);
        EditText orgName = activity.findViewById(R.id.et_org_url);
        Button create = activity.findViewById(R.id.button_create_portal);
        fullName.setText("Ann Lee");
        orgName.setText("   ");
        assertFalse(create.isEnabled());
        orgName.setText(" Acme & Co. ");
        assertTrue(create.isEnabled());
        create.performClick();
        ShadowLooper.idleMainLooper();

        String domain = "AcmeCo-unit" + activity.getString(R.string.moxo_domain_suffix);
        assertEquals("Acme & Co.", client.getRawProperty(domain, "", "name"));
        assertTrue(client.send(new ApiRequest("LOGIN").addParam("email", "ann@example.com")
                .addParam("password", "481516"), null).isSuccess());
    }
}

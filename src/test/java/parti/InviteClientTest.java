package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import partc.LaunchApp;

/** I4 from the app's start: a malformed address is refused by the service, shown as an error, and makes no contact. */
@RunWith(RobolectricTestRunner.class)
public class InviteClientTest {

    @Test
    public void malformedAddressIsRefused() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ada@example.com", "pw-a", "Ada", "Moss").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ada@example.com", "pw-a").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        main.findViewById(R.id.fab).performClick();
        CreateChatActivity newChat = Robolectric.buildActivity(CreateChatActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        newChat.findViewById(R.id.d6_invite_client).performClick();
        SendInvitationActivity invite = Robolectric.buildActivity(SendInvitationActivity.class,
                Shadows.shadowOf(newChat).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) invite.findViewById(R.id.d6_invite_name)).setText("Tom Vale");
        ((EditText) invite.findViewById(R.id.d6_invite_email)).setText("tom.vale(at)example");
        ShadowLooper.idleMainLooper();
        ((Toolbar) invite.findViewById(R.id.yx)).getMenu().findItem(R.id.jm).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertNotNull(invite.getSupportFragmentManager().findFragmentByTag("dialog_error"));
        assertFalse(invite.isFinishing());
        assertEquals(0, client.getStringListProperty(client.getUserId(), "", "relations").size());
    }
}

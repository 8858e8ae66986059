package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.talmelor.summitven.R;
import org.robolectric.Shadows;
import partc.LaunchApp;

/** I5: the support screen sends the typed message, with the signed-in person, to the org's support. */
@RunWith(RobolectricTestRunner.class)
public class ContactSupportTest {

    @Test
    public void typedMessageReachesSupportAndAnEmptyOneIsRefused() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "Lee").isSuccess());
        Intent intent = new Intent().putExtra("tip_off_enabled", true);
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        TextView title = activity.findViewById(IdRes.support_title);
        assertEquals("Report a concern", title.getText().toString());
        java.util.ArrayList<android.view.View> appName = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(appName, "Summitven", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertTrue("the screen reads its own title, not the app's name", appName.isEmpty());
        TextView result = activity.findViewById(IdRes.support_result);

        activity.findViewById(IdRes.support_send).performClick();
        assertEquals("Please write a message first.", result.getText().toString());
        assertTrue(client.getStringListProperty("support", "", "messages").isEmpty());

        ((EditText) activity.findViewById(IdRes.support_message)).setText("  The upload button does nothing ");
        activity.findViewById(IdRes.support_send).performClick();
        ShadowLooper.idleMainLooper();

        List<String> messages = client.getStringListProperty("support", "", "messages");
        assertEquals(1, messages.size());
        String id = messages.get(0);
        assertEquals("The upload button does nothing", client.getStringProperty("support", id, "message"));
        assertEquals("ann@example.com", client.getStringProperty("support", id, "email"));
        assertEquals("Thanks, your message was sent to support.", result.getText().toString());
    }

    /** I3: the account screen's Terms of service and Privacy policy open the pages of the service the app is pointed at. */
    @Test
    public void termsAndPrivacyOpenTheServicesPages() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "Lee").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw").isSuccess());
        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.main_account).performClick();
        ProfileDetailsActivity account = Robolectric.buildActivity(ProfileDetailsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        String site = "https://" + app.config.FeatureFlags.domain();
        account.findViewById(R.id.tb).performClick();
        assertEquals(site + "/terms", String.valueOf(Shadows.shadowOf(account).getNextStartedActivity().getData()));
        account.findViewById(R.id.qb).performClick();
        assertEquals(site + "/privacy", String.valueOf(Shadows.shadowOf(account).getNextStartedActivity().getData()));
    }
}

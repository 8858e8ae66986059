package tests.profile;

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
import com.belrazo.mepsdk.support.SupportActivity;

/** The support screen sends the typed message, with the signed-in person, to the org's support. */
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
}

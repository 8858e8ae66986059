package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.meet.SessionManager;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;

/** I1 (email row of my profile): a malformed address is refused; a valid one is saved on the account. */
@RunWith(RobolectricTestRunner.class)
public class EditEmailTest {

    @Test
    public void typedEmailIsSavedAndReported() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "Lee").isSuccess());
        EditEmailPhoneActivity activity = Robolectric.buildActivity(EditEmailPhoneActivity.class,
                EditEmailPhoneActivity.newIntent(RuntimeEnvironment.getApplication(), 0, "ann@example.com", null))
                .setup().get();
        EditText field = activity.findViewById(IdRes.edit_value);
        assertEquals("ann@example.com", field.getText().toString());

        field.setText("ann at example");
        activity.findViewById(IdRes.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter a valid email address", ((TextView) activity.findViewById(IdRes.tv_error)).getText().toString());
        assertFalse(activity.isFinishing());

        field.setText("ann.lee@example.com");
        activity.findViewById(IdRes.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(0, Shadows.shadowOf(activity).getResultIntent().getIntExtra("arg_edit_type", -1));
        assertEquals("ann.lee@example.com", SessionManager.getInstance().getConfig().getEmail());
    }
}

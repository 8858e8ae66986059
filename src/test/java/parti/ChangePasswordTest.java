package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;

/** I1 (password row of my profile): a wrong current password is refused; the right one changes it. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    private static void type(ChangePasswordActivity a, String old, String next, String confirm) {
        ((EditText) a.findViewById(IdRes.password_old)).setText(old);
        ((EditText) a.findViewById(IdRes.password_new)).setText(next);
        ((EditText) a.findViewById(IdRes.password_confirm)).setText(confirm);
        a.findViewById(IdRes.password_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newPasswordSignsInAfterTheRightCurrentOne() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "first-pass", "Ann", "Lee").isSuccess());
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class,
                ChangePasswordActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(),
                        ChangePasswordActivity.MODE_CHANGE)).setup().get();
        TextView result = activity.findViewById(IdRes.password_result);

        type(activity, "first-pass", "second-pass", "second-pas");
        assertEquals("The two new passwords are not the same.", result.getText().toString());
        type(activity, "wrong-pass", "second-pass", "second-pass");
        assertEquals("The current password is not right.", result.getText().toString());
        assertFalse(activity.isFinishing());

        type(activity, "first-pass", "second-pass", "second-pass");
        assertTrue(activity.isFinishing());
        ServiceTestAccounts.signOut(client);
        assertFalse(ServiceTestAccounts.signIn(client, "ann@example.com", "first-pass").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "second-pass").isSuccess());
    }
}

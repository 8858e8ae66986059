package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;

/** I2: the out-of-office editor opened through EditPresenceActivity; turning it on and saving closes it. */
@RunWith(RobolectricTestRunner.class)
public class OutOfOfficeTest {

    @Test
    public void turningOutOfOfficeOnListsTheDefaultsAndSaves() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPresenceActivity.class).putExtra("fragment_index", 1);
        EditPresenceActivity activity = Robolectric.buildActivity(EditPresenceActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = activity.findViewById(IdRes.ooo_toolbar);
        SwitchCompat enable = activity.findViewById(IdRes.ooo_switch);
        assertFalse(enable.isChecked());
        assertFalse(toolbar.getMenu().findItem(IdRes.menu_save).isEnabled());

        enable.setChecked(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.ooo_details).getVisibility());
        assertFalse(((TextView) activity.findViewById(IdRes.start_date_text)).getText().toString().isEmpty());
        RecyclerView messages = activity.findViewById(IdRes.message_list);
        assertEquals(2, messages.getAdapter().getItemCount());
        assertTrue(toolbar.getMenu().findItem(IdRes.menu_save).isEnabled());

        toolbar.getMenu().performIdentifierAction(IdRes.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}

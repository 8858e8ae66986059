package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.editor.EditStatusFragment;
import app.meet.PresenceManager;
import app.meet.ServiceTestAccounts;

/** I2: a new status typed on the edit status screen is saved on the service; Save waits for a title. */
@RunWith(RobolectricTestRunner.class)
public class EditStatusScreenTest {

    @Test
    public void newStatusIsSavedWithTheChosenCode() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(com.google.android.material.R.style.Theme_Material3_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        EditStatusFragment screen = new EditStatusFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = screen.getView().findViewById(IdRes.edit_status_toolbar);
        assertFalse(toolbar.getMenu().findItem(IdRes.menu_save).isEnabled());
        ((EditText) screen.getView().findViewById(IdRes.status_title)).setText("  Gym ");
        ((EditText) screen.getView().findViewById(IdRes.status_content)).setText("till 6");
        assertTrue(toolbar.getMenu().findItem(IdRes.menu_save).isEnabled());
        ((android.widget.Spinner) screen.getView().findViewById(IdRes.status_spinner)).setSelection(1);
        toolbar.getMenu().performIdentifierAction(IdRes.menu_save, 0);
        ShadowLooper.idleMainLooper();

        List<PresenceManager.CustomMessage> kept = AppContext.getInstance().getPresenceManager().getCustomMessages();
        assertEquals(1, kept.size());
        assertEquals(new PresenceManager.CustomMessage(200, "Gym", "till 6"), kept.get(0));
    }
}

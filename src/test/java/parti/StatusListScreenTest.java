package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import app.editor.StatusListFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.api.ApiClient;
import app.core.AppContext;
import app.editor.PresenceMessage;
import app.meet.PresenceManager.PresenceInfo;
import app.meet.ServiceTestAccounts;

/** I2: the status list screen lists the presets and then the statuses the user saved on the service. */
@RunWith(RobolectricTestRunner.class)
public class StatusListScreenTest {

    @Test
    public void listShowsPresetsThenSavedStatuses() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        AppContext.getInstance().getPresenceManager().updateStatuses(
                Collections.singletonList(new PresenceInfo(300, "Lunch", "back at 2", null)), null);

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(com.google.android.material.R.style.Theme_Material3_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        StatusListFragment screen = new StatusListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ShadowLooper.idleMainLooper();

        RecyclerView list = screen.getView().findViewById(app.config.IdRes.status_list);
        assertEquals(PresenceMessage.getDefaults().length + 1, list.getAdapter().getItemCount());
    }
}

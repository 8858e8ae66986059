package parth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StartCoBrowseFragment;
import com.belrazo.binder.ui.util.ActivityNavigator;

import org.junit.After;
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

/**
 * H5: in her meet, Ann opens the co-browse screen, types a site without its scheme and starts
 * co-browsing it: the meet's co-browse is on with the page at https, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CoBrowseTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void aTypedSiteStartsTheCoBrowse() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LiveMeetManager manager = LiveMeetManager.getInstance();
        manager.startMeetWithKey("Site review", null, null);
        assertFalse(manager.isCoBrowseStarted());

        ActivityNavigator.startFragment(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                StartCoBrowseFragment.class.getName(), null);
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        Button start = screen.findViewById(IdRes.start_cobrowse_start);
        ((EditText) screen.findViewById(IdRes.start_cobrowse_url)).setText("  example.com/plan ");
        assertTrue(start.isEnabled());
        start.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(manager.isCoBrowseStarted());
        assertEquals("https://example.com/plan", Shadows.shadowOf((android.webkit.WebView) manager.getCoBrowseProvider().getContentView()).getLastLoadedUrl());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}

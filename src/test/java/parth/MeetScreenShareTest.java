package parth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentManager;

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
import app.launch.MeetLauncher;
import app.meet.ServiceTestAccounts;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetFragment;
import pageview.PageContainerFragment;

/**
 * H5: in her meet, Ann shares a new whiteboard from the meet screen; the whiteboard is the meet's
 * share, presented by her, and the screen shows it in its sharing panel; when she stops sharing
 * it leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetScreenShareTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void aWhiteboardSharedFromTheMeetScreenShowsThereUntilStopped() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LiveMeetManager manager = LiveMeetManager.getInstance();
        manager.startMeetWithKey("Planning", null, null);
        assertTrue(LiveMeetManager.isMeetInProgress());

        MeetLauncher.getInstance().showMeet();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LiveMeetActivity meet = Robolectric.buildActivity(LiveMeetActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        MeetFragment screen = (MeetFragment) meet.getSupportFragmentManager().findFragmentByTag("meet");
        FragmentManager panels = screen.getChildFragmentManager();
        assertNull(panels.findFragmentById(IdRes.sharing_container));

        screen.createWhiteboard();
        ShadowLooper.idleMainLooper();
        LiveMeetManager.ShareSession share = manager.getFileSession();
        assertTrue(share != null && share.title.startsWith(RuntimeEnvironment.getApplication().getString(app.config.StringRes.whiteboard) + "_"));
        assertEquals(client.getUserId(), share.presenterUserId);
        assertTrue(panels.findFragmentById(IdRes.sharing_container) instanceof PageContainerFragment);
        assertEquals(2, ((ViewFlipper) screen.getView().findViewById(IdRes.panel_flipper)).getDisplayedChild());

        manager.stopFileShare(null);
        ShadowLooper.idleMainLooper();
        assertNull(manager.getFileSession());
        assertNull(panels.findFragmentById(IdRes.sharing_container));
    }
}

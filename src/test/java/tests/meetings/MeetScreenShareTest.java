package tests.meetings;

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
import tests.start.LaunchApp;

/**
 * In her meet, Ann shares a new whiteboard from the meet screen; the whiteboard is the meet's
 * share, presented by her, and the screen shows it in its sharing panel; Share then offers to stop
 * it, and stopping ends the share (the meet goes on).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MeetScreenShareTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void aWhiteboardSharedFromTheMeetScreenShowsThereUntilStopped() throws Exception {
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

        // Share is open from the start; its sheet offers the whiteboard.
        android.view.View share = screen.getView().findViewById(IdRes.share_button);
        assertTrue(share.isEnabled());
        share.performClick();
        tapSheetItem(meet, "Share whiteboard");
        LiveMeetManager.ShareSession whiteboard = manager.getFileSession();
        assertTrue(whiteboard != null && !whiteboard.title.isEmpty());
        LaunchApp.screenshot(meet, "meet-whiteboard.png");
        assertEquals(client.getUserId(), whiteboard.presenterUserId);
        assertTrue(panels.findFragmentById(IdRes.sharing_container) instanceof PageContainerFragment);
        assertEquals(2, ((ViewFlipper) screen.getView().findViewById(IdRes.panel_flipper)).getDisplayedChild());

        // Share again offers to stop the whiteboard.
        share.performClick();
        tapSheetItem(meet, "Stop sharing");
        assertNull(manager.getFileSession());
        assertTrue(LiveMeetManager.isMeetInProgress());
    }

    /** Taps the row titled title on the open action sheet. */
    static void tapSheetItem(LiveMeetActivity meet, String title) {
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment sheet = meet.getSupportFragmentManager().findFragmentByTag("action_sheet");
        android.view.ViewGroup rows = (android.view.ViewGroup) sheet.getView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.TextView row = (android.widget.TextView) rows.getChildAt(i);
            if (title.contentEquals(row.getText())) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + title + " on the sheet");
    }
}

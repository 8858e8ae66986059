package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetActivity;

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
 * In her meet, Ann opens the co-browse screen (its title and back above the site field and its
 * button), types a site without its scheme and starts co-browsing it: the meet's co-browse is on
 * with the page at https, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CoBrowseTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    /** From the app's start: the Meetings tab, the row of the meeting Ann scheduled now, its Start; the live meet screen. */
    static LiveMeetActivity startFromTab(String title) throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long soon = System.currentTimeMillis() + 60_000L;
        new app.meet.UserMeetsInteractor().createMeetBinder(title, soon, soon + 1800_000L, java.util.TimeZone.getDefault().getID(),
                null, "", false, null, 0, false, false, false, null, null, null);
        ShadowLooper.idleMainLooper();
        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) tests.start.LaunchApp.launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(IdRes.main_bottom_nav)).setSelectedItemId(IdRes.tab_meetings);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tab_" + IdRes.tab_meetings).requireView().findViewById(IdRes.meet_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(IdRes.meet_title);
            if (name != null && title.contentEquals(name.getText())) list.getChildAt(i).findViewById(IdRes.btn_join).performClick();
        }
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LiveMeetActivity meet = Robolectric.buildActivity(LiveMeetActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return meet;
    }

    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    @Test
    public void aTypedSiteStartsTheCoBrowse() throws Exception {
        LiveMeetActivity meet = startFromTab("Site review");
        LiveMeetManager manager = LiveMeetManager.getInstance();
        assertFalse(manager.isCoBrowseStarted());

        // the meet screen's Share button offers Co-browse, which opens the co-browse screen
        meet.getSupportFragmentManager().findFragmentByTag("meet").requireView().findViewById(IdRes.share_button).performClick();
        MeetScreenShareTest.tapSheetItem(meet, "Co-browse");
        Intent open = Shadows.shadowOf(meet).getNextStartedActivity();
        // (the meet screen has asked first for the overlay permission of its floating view)
        if (open.getComponent() == null) open = Shadows.shadowOf(meet).getNextStartedActivity();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        Button start = screen.findViewById(IdRes.start_cobrowse_start);
        tests.start.LaunchApp.screenshot(screen, "h5-cobrowse.png");
        // its title once, in its bar with back, over the site field and then the button
        androidx.appcompat.widget.Toolbar bar = screen.findViewById(IdRes.start_cobrowse_toolbar);
        java.util.ArrayList<View> titles = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(titles, "Co-browse a website", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());
        assertTrue(bar.getNavigationIcon() != null && "Back".contentEquals(bar.getNavigationContentDescription()));
        assertTrue(top(bar) < top(screen.findViewById(IdRes.start_cobrowse_url)) && top(screen.findViewById(IdRes.start_cobrowse_url)) < top(start));
        assertEquals("Website address", String.valueOf(((com.google.android.material.textfield.TextInputLayout) screen.findViewById(IdRes.start_cobrowse_url_group)).getHint()));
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

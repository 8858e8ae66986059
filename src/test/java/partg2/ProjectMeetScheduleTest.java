package partg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.integration.client.AccessTokenProvider;
import app.integration.server.ZoomServer;
import app.meet.ServiceTestAccounts;
import app.meet.ui.ZoomSchedulerFragment;
import app.meet2.MeetsFragment;
import app.protocol.ApiRequest;
import app.workspace.ProjectViewModel;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import partc.LaunchApp;
import partd.TimelineTabTest;
import zoom.ZoomAuth;

/**
 * H1 through the first commit's ProjectViewModel: Ann's Meetings tab acts for her workspace
 * "Studio"; the tab's Add Meeting button offers "Schedule meet", which opens the scheduler for the
 * project, whose topic defaults to the project's title. With
 * her Zoom link she types an agenda and schedules: Zoom makes the meeting under that title.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectMeetScheduleTest {

    @Test
    public void meetingsTabSchedulesForThePrimaryProject() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = TimelineTabTest.createChat(client, "Studio");
        ApiRequest project = new ApiRequest("UPDATE_BOARD");
        project.setBinderId(board);
        project.addParam("is_project", true);
        assertTrue(client.send(project, null).isSuccess());
        ZoomServer zoom = ZoomServer.start();
        String savedUrl = AccessTokenProvider.getBaseUrl();
        try {
            AccessTokenProvider.setBaseUrl(zoom.baseUrl());
            MainActivity main = (MainActivity) LaunchApp.launch();
            ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_meetings);
            ShadowLooper.idleMainLooper();
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings) instanceof MeetsFragment);

            ProjectViewModel projects = new ViewModelProvider(main).get(ProjectViewModel.class);
            assertEquals(board, projects.getProject().getBoardId());
            // The tab's Add Meeting button, then "Schedule meet" in its menu.
            android.view.View add = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings)
                    .getView().findViewById(IdRes.btn_add_meet);
            assertEquals(android.view.View.VISIBLE, add.getVisibility());
            assertTrue(add.isEnabled());
            add.performClick();
            ShadowLooper.idleMainLooper();
            android.widget.ListView items = listIn(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if ("Schedule meet".contentEquals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                    items.performItemClick(null, i, i);
                }
            }
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(next);
            Bundle args = next.getBundleExtra(ActivityNavigator.EXTRA_ARGS);
            assertEquals("Studio", args.getString("input_topic"));
            // Her Zoom link: the app has no screen that makes one.
            args.putParcelable("client_token", new ZoomAuth.ZoomClientToken("zoom-client-1",
                    zoom.authorize("ann@example.com", false, true, "cloud")));
            next.putExtra(ActivityNavigator.EXTRA_ARGS, args);
            FragmentActivity stack = (FragmentActivity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(FragmentActivity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
            Fragment screen = null;
            for (Fragment f : stack.getSupportFragmentManager().getFragments()) {
                if (f instanceof ZoomSchedulerFragment) screen = f;
            }
            assertNotNull(screen);
            android.view.View view = screen.getView();
            waitFor(() -> view.findViewById(IdRes.layout_record_vendor).getVisibility() == android.view.View.VISIBLE);

            ((EditText) view.findViewById(IdRes.meet_name_edit)).setText("");
            ((EditText) view.findViewById(IdRes.agenda_edit)).setText("Studio kickoff");
            ((Button) view.findViewById(IdRes.action_button)).performClick();
            waitFor(() -> !zoom.meetingIds().isEmpty());

            assertEquals(1, zoom.meetingIds().size());
            JSONObject made = zoom.meeting(zoom.meetingIds().get(0));
            assertEquals("Studio", made.getString("topic"));
            assertEquals("Studio kickoff", made.getString("agenda"));
        } finally {
            AccessTokenProvider.setBaseUrl(savedUrl);
            zoom.stop();
        }
    }

    static android.widget.ListView listIn(android.view.View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView found = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}

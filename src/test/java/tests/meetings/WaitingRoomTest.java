package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.api.LocalService;
import app.config.IdRes;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import tests.start.LaunchApp;
import status.WaitingStatus;

/**
 * Ann starts her meeting with a waiting room from the Meetings tab; Gus asks to join and
 * waits; her meet screen's banner says he is waiting, and its Admit lets him in. Hal waits next;
 * the banner's View opens the participants list, and his row's Admit lets him in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaitingRoomTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void theHostAdmitsWaitingGuestsFromTheBannerAndTheList() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long soon = System.currentTimeMillis() + 60_000L;
        AtomicReference<UserBinder> made = new AtomicReference<>();
        new UserMeetsInteractor().createMeetBinder("Office hours", soon, soon + 1800_000L, TimeZone.getDefault().getID(),
                null, "", false, null, 0, false, false, true, null, null, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder b) {
                        made.set(b);
                    }
                });
        ShadowLooper.idleMainLooper();
        String boardId = made.get().getBoardId();

        // From the Meetings tab Ann starts it with its row's button; the live meet screen opens.
        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_meetings);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings);
        RecyclerView list = tab.getView().findViewById(IdRes.meet_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdRes.meet_title);
            if (title != null && "Office hours".contentEquals(title.getText())) list.getChildAt(i).findViewById(IdRes.btn_join).performClick();
        }
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LiveMeetActivity meet = Robolectric.buildActivity(LiveMeetActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        // Gus, a guest, asks to join with the meeting's key and waits.
        ApiRequest ask = new ApiRequest("CREATE_WAITING_USER").put("meet_key", made.get().getMeetSessionKey()).put("name", "Gus Guest");
        String gus = LocalService.getInstance().execute("", ask, null).getData().getString("user_id");
        ShadowLooper.idleMainLooper();

        View banner = meet.findViewById(IdRes.banner);
        assertTrue(banner.isShown());
        assertEquals("Gus Guest is waiting in the lobby", ((TextView) banner.findViewById(IdRes.tv_mxbanner_message)).getText().toString());
        LaunchApp.screenshot(meet, "h6-host-banner.png");
        Button admit = banner.findViewById(IdRes.btn_mxbanner_right);
        assertEquals("Admit", admit.getText().toString());
        admit.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals((long) WaitingStatus.approved.getValue(), LocalService.getInstance().readProperty(boardId, gus, "waiting_user_status"));
        assertTrue(!banner.isShown());

        // Hal waits too: the banner's View opens the participants list, where his row's Admit lets him in.
        String hal = LocalService.getInstance().execute("", new ApiRequest("CREATE_WAITING_USER")
                .put("meet_key", made.get().getMeetSessionKey()).put("name", "Hal Guest"), null).getData().getString("user_id");
        ShadowLooper.idleMainLooper();
        assertEquals("Hal Guest is waiting in the lobby", ((TextView) banner.findViewById(IdRes.tv_mxbanner_message)).getText().toString());
        banner.findViewById(IdRes.btn_mxbanner_left).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Activity people = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                Shadows.shadowOf(meet).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = people.findViewById(IdRes.participant_list);
        LaunchApp.screenshot(people, "h6-waiting-list.png");
        View halRow = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Hal Guest".contentEquals(((TextView) rows.getChildAt(i).findViewById(IdRes.participant_name)).getText())) halRow = rows.getChildAt(i);
        }
        assertNotNull(halRow);
        halRow.findViewById(IdRes.participant_check).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals((long) WaitingStatus.approved.getValue(), LocalService.getInstance().readProperty(boardId, hal, "waiting_user_status"));
    }
}

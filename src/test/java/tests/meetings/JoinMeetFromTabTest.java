package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.participant.ParticipantFragment;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.config.IdRes;
import app.flow2.ChatSearchRequest;
import app.protocol.ApiRequest;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import tests.start.LaunchApp;
import app.meet.UserMeetsInteractor;
import app.meet2.MeetsFragment;
import app.model.UserBinder;

/**
 * Ann invites Bob to today's meeting and starts it; Bob, from the app's start, taps Join on
 * its row in his Meetings tab and the live meet screen's roster lists him, then Ann as host; from
 * his row he leaves the meet's audio and stays in the meet, and back on his Meetings tab the
 * meet's row offers Rejoin. The meet screen's Leave takes him out while the meet goes on; when
 * Ann ends the meet he has joined again, his meet screen closes and the row offers no join.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinMeetFromTabTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void inviteeJoinsFromHisMeetingsTabAndSeesTheRoster() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long soon = System.currentTimeMillis() + 60_000L;
        UserMeetsInteractor meets = new UserMeetsInteractor();
        AtomicReference<UserBinder> made = new AtomicReference<>();
        meets.createMeetBinder("Standup", soon, soon + 1800_000L, TimeZone.getDefault().getID(), null, "", false,
                null, 0, false, false, false, null, null, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        made.set(binder);
                    }
                });
        ShadowLooper.idleMainLooper();
        ChatSearchRequest invitees = new ChatSearchRequest();
        invitees.setUserIds(Collections.singletonList(bob));
        AtomicReference<Boolean> invited = new AtomicReference<>();
        meets.updateBinderRole(made.get(), "Standup", invitees, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                invited.set(true);
            }
        });
        AtomicReference<String> started = new AtomicReference<>();
        LiveMeetManager.getInstance().startScheduledMeet2(made.get(), null, true, new LiveMeetManager.StartMeetCallback() {
            @Override
            public void onStarted(String key) {
                started.set(key);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                started.set("error " + errorCode);
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(invited.get());
        assertEquals(made.get().getMeetSessionKey(), started.get());

        // Bob, on his own device.
        LiveMeetManager.getInstance().cleanup();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_meetings);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings);
        assertTrue(tab instanceof MeetsFragment);
        RecyclerView list = tab.getView().findViewById(IdRes.meet_list);
        Button join = standup(list);
        assertNotNull("the meeting's row", join);
        assertEquals("Join", join.getText().toString());
        join.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(LiveMeetManager.isMeetInProgress());
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), next.getComponent().getClassName());
        LiveMeetActivity meet = Robolectric.buildActivity(LiveMeetActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // The live meet screen (MeetFragment) holds the roster in its participant_container.
        com.belrazo.binder.ui.meet.MeetFragment screen =
                (com.belrazo.binder.ui.meet.MeetFragment) meet.getSupportFragmentManager().findFragmentByTag("meet");
        ParticipantFragment roster = (ParticipantFragment) screen.getChildFragmentManager().findFragmentById(IdRes.participant_container);
        ListView rows = roster.getView().findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        // Myself first, then the host.
        assertEquals("Bob B", ((TextView) first.findViewById(IdRes.roster_name)).getText().toString());
        assertEquals("Ann A", ((TextView) second.findViewById(IdRes.roster_name)).getText().toString());
        assertEquals("Host", ((TextView) second.findViewById(IdRes.roster_status)).getText().toString());

        // His own row offers Mute and Leave VoIP; leaving takes him off the meet's audio.
        layOut(rows);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("MUTE", String.valueOf(actions.getAdapter().getItem(0)));
        assertEquals("LEAVE INTERNET AUDIO", String.valueOf(actions.getAdapter().getItem(1)));
        actions.performItemClick(actions.getChildAt(1), 1, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(LiveMeetManager.getInstance().isAudioJoined());
        assertTrue(LiveMeetManager.isMeetInProgress());

        // Back on his Meetings tab (the landing screen resumes), the meet's row offers Rejoin.
        StartMeetFromTabTest.awaitMeetWork();
        LaunchApp.shown.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Rejoin", standup(list).getText().toString());

        // The meet screen's Leave takes him out and closes it; the meet goes on for Ann, so his row offers Join.
        meet.findViewById(IdRes.meet_exit_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(meet.isFinishing());
        assertFalse(LiveMeetManager.isMeetInProgress());
        StartMeetFromTabTest.awaitMeetWork();
        LaunchApp.shown.pause().resume();
        ShadowLooper.idleMainLooper();
        join = standup(list);
        assertEquals("Join", join.getText().toString());

        // He joins again, and Ann ends the meet on her device: his meet screen closes and his row offers no join.
        join.performClick();
        ShadowLooper.idleMainLooper();
        do next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!LiveMeetActivity.class.getName().equals(next.getComponent().getClassName()));
        meet = Robolectric.buildActivity(LiveMeetActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        ApiClient anns = new ApiClient();
        assertTrue(ServiceTestAccounts.signIn(anns, "ann@example.com", "pw-a").isSuccess());
        assertTrue(anns.send(new ApiRequest("END_MEET_SESSION").put("board_id", made.get().getBoardId())).isSuccess());
        ShadowLooper.idleMainLooper();
        assertTrue(meet.isFinishing());
        assertTrue(LiveMeetManager.getInstance().isEndedPassively());
        StartMeetFromTabTest.awaitMeetWork();
        LaunchApp.shown.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, standup(list).getVisibility());
    }

    /** The Standup row's button, as the Meetings tab lays its rows out on a phone. */
    private static Button standup(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        Button join = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdRes.meet_title);
            if (title != null && "Standup".contentEquals(title.getText())) join = list.getChildAt(i).findViewById(IdRes.btn_join);
        }
        return join;
    }

    /** The roster sits in the meet screen's participant panel; it is laid out as on a phone. */
    private static ListView layOut(ListView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 2000);
        return rows;
    }
}

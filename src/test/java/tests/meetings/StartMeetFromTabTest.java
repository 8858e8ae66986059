package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tests.start.LaunchApp.findList;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.belrazo.binder.ui.meet.participant.ParticipantFragment;
import org.robolectric.Robolectric;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.meet2.MeetsFragment;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import tests.start.LaunchApp;

/**
 * From the app's start, Ann opens the Meetings tab and starts the meeting she scheduled for
 * today with its row's button; she is in the meet as host and the live meet screen opens, its
 * roster listing her as host; tapping her row offers its actions, and Mute mutes her microphone
 * and her row reads muted. Her roster follows Bob joining and leaving. While the meet runs its
 * notification shows and opens the meet screen; she ends it there, the notification goes and her
 * Meetings tab row reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMeetFromTabTest {

    @Test
    public void startingTodaysMeetingOpensTheLiveMeet() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long soon = System.currentTimeMillis() + 60_000L;
        AtomicReference<UserBinder> made = new AtomicReference<>();
        new UserMeetsInteractor().createMeetBinder("Standup", soon, soon + 1800_000L,
                TimeZone.getDefault().getID(), null, "", false, null, 0, false, false, false, null, null,
                new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        made.set(binder);
                    }
                });
        ShadowLooper.idleMainLooper();
        assertNotNull(made.get());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_meetings);
        ShadowLooper.idleMainLooper();

        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings);
        assertTrue(tab instanceof MeetsFragment);
        RecyclerView list = tab.getView().findViewById(IdRes.meet_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        android.widget.Button start = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdRes.meet_title);
            if (title != null && "Standup".contentEquals(title.getText())) {
                start = list.getChildAt(i).findViewById(IdRes.btn_join);
            }
        }
        assertNotNull("the meeting's row", start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(LiveMeetManager.isMeetInProgress());
        assertTrue(LiveMeetManager.getInstance().isHost());
        assertEquals(made.get().getMeetSessionKey(), LiveMeetManager.getInstance().getSessionKey());
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), next.getComponent().getClassName());

        // The live meet screen lists her in its roster as host; her row's Mute mutes her microphone.
        LiveMeetActivity meet = Robolectric.buildActivity(LiveMeetActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // The live meet screen (MeetFragment) holds the roster in its participant_container.
        com.belrazo.binder.ui.meet.MeetFragment screen =
                (com.belrazo.binder.ui.meet.MeetFragment) meet.getSupportFragmentManager().findFragmentByTag("meet");
        ParticipantFragment roster = (ParticipantFragment) screen.getChildFragmentManager().findFragmentById(IdRes.participant_container);
        ListView rows = roster.getView().findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ann A", ((TextView) row.findViewById(IdRes.roster_name)).getText().toString());
        assertEquals("Host", ((TextView) row.findViewById(IdRes.roster_status)).getText().toString());
        layOut(rows);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("her row's actions", menu);
        ListView actions = ((android.app.AlertDialog) menu).getListView();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < actions.getAdapter().getCount(); i++) titles.add(String.valueOf(actions.getAdapter().getItem(i)));
        assertEquals(java.util.Arrays.asList("REMOVE", "MUTE", "MUTE ALL", "LEAVE INTERNET AUDIO"), titles);
        actions.performItemClick(actions.getChildAt(1), 1, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(LiveMeetManager.getInstance().getVoipProvider().isMuted());
        assertEquals("Host · Muted", ((TextView) layOut(rows).getChildAt(0).findViewById(IdRes.roster_status)).getText().toString());

        // Bob joins on his device and her roster lists him; once he has left, his row offers Invite Again.
        ApiClient bobs = new ApiClient();
        assertTrue(ServiceTestAccounts.signIn(bobs, "bob@example.com", "pw-b").isSuccess());
        assertTrue(bobs.send(new ApiRequest("JOIN_MEET_SESSION").put("meet_key", made.get().getMeetSessionKey())).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Bob B", ((TextView) layOut(rows).getChildAt(1).findViewById(IdRes.roster_name)).getText().toString());
        assertTrue(bobs.send(new ApiRequest("LEAVE_MEET_SESSION").put("board_id", made.get().getBoardId())).isSuccess());
        ShadowLooper.idleMainLooper();
        rows.performItemClick(layOut(rows).getChildAt(1), 1, 0);
        ShadowLooper.idleMainLooper();
        actions = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        assertEquals("INVITE AGAIN", String.valueOf(actions.getAdapter().getItem(0)));

        // While the meet runs, its notification shows and opens the live meet screen.
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = Shadows.shadowOf(manager);
        awaitMeetWork();
        Notification ongoing = notifications.getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(ongoing.getChannelId()));
        ongoing.contentIntent.send();
        next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), next.getComponent().getClassName());
        meet = Robolectric.buildActivity(LiveMeetActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // She ends it from there: the notification goes, and back on the Meetings tab her row reloads.
        meet.findViewById(R.id.meet_exit_btn).performClick();
        awaitMeetWork();
        assertEquals(0, notifications.size());
        assertTrue(!LiveMeetManager.isMeetInProgress());
        LaunchApp.shown.pause().resume();
        ShadowLooper.idleMainLooper();
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        start = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdRes.meet_title);
            if (title != null && "Standup".contentEquals(title.getText())) {
                start = list.getChildAt(i).findViewById(IdRes.btn_join);
            }
        }
        assertEquals("the ended meeting offers no Start", View.GONE, start.getVisibility());
    }

    /**
     * The tab's Add Meeting, then "Meet now", with no chat open: the tab stays up (no current binder needed).
     * The Invite tile adds Cy beside the members, and Call starts the meet with Bob and Cy invited.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void meetNowFromTheTabWithNoChatOpen() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest project = new ApiRequest("UPDATE_BOARD");
        project.setBinderId(tests.home.TimelineTabTest.createChat(client, "Studio"));
        project.addParam("is_project", true);
        assertTrue(client.send(project, null).isSuccess());
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(project.getBinderId());
        invite.putParam("emails", java.util.Arrays.asList("bob@example.com"));
        assertTrue(client.send(invite, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_meetings);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings);
        tab.getView().findViewById(IdRes.btn_add_meet).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals("Meet now", String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(0)).getTitle()));
        items.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(tab.isResumed());
        // The call-now screen opens, to start the meet with the project's members.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.belrazo.binder.ui.common.MXStackActivity.class.getName(), next.getComponent().getClassName());
        Activity now = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((androidx.fragment.app.FragmentActivity) now).getSupportFragmentManager().getFragments().get(0)
                instanceof com.belrazo.mepsdk.calendar.CallNowFragment);
        // Under the topic: Bob, the workspace's other member, then the Invite tile.
        LaunchApp.screenshot(now, "call_now.png");
        android.graphics.Rect topic = new android.graphics.Rect();
        now.findViewById(IdRes.et_topic).getGlobalVisibleRect(topic);
        for (String name : new String[]{"Bob B", "Invite"}) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            now.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(name, 1, found.size());
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(name, found.get(0).getGlobalVisibleRect(shown) && shown.width() > 0 && shown.height() > 0);
            assertTrue(name, shown.top >= topic.bottom);
        }
        // The Invite tile opens the picker with the workspace's other people: Cy is picked.
        java.util.ArrayList<View> tile = new java.util.ArrayList<>();
        now.getWindow().getDecorView().findViewsWithText(tile, "Invite", View.FIND_VIEWS_WITH_TEXT);
        clickable(tile.get(0)).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(now).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(com.belrazo.mepsdk.invitation.InviteActivity.class, pick.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView people = findList(picker.getWindow().getDecorView());
        assertEquals(1, people.getCount());
        assertEquals("Cy C", String.valueOf(people.getAdapter().getItem(0)));
        people.setItemChecked(0, true);
        ((android.view.ViewGroup) people.getParent()).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(now).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(now, "call_now_invited.png");
        for (String name : new String[]{"Bob B", "Cy C", "Invite"}) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            now.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(name, 1, found.size());
        }
        // Call: the meet starts with Bob and Cy invited.
        now.findViewById(IdRes.btn_action).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LiveMeetManager.isMeetInProgress());
        // On Bob's and Cy's devices, the service lists the meet among their meets.
        for (String who : new String[]{"bob", "cy"}) {
            ApiClient device = new ApiClient();
            assertTrue(ServiceTestAccounts.signIn(device, who + "@example.com", "pw-" + who.charAt(0)).isSuccess());
            assertEquals(who, 1, device.send(new ApiRequest("USER_LOAD_DURATION_MEETINGS")).getData().getList("meets").size());
        }
    }

    /** "Meet now" with the project's two other members: Call starts the meet and leaves no progress dialog up. */
    @Test
    public void meetNowCallLeavesNoProgressDialog() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest project = new ApiRequest("UPDATE_BOARD");
        project.setBinderId(tests.home.TimelineTabTest.createChat(client, "Studio"));
        project.addParam("is_project", true);
        assertTrue(client.send(project, null).isSuccess());
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(project.getBinderId());
        invite.putParam("emails", java.util.Arrays.asList("bob@example.com", "cy@example.com"));
        assertTrue(client.send(invite, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_meetings);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings);
        tab.getView().findViewById(IdRes.btn_add_meet).performClick();
        ShadowLooper.idleMainLooper();
        findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity now = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        now.findViewById(IdRes.btn_action).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LiveMeetManager.isMeetInProgress());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a progress dialog is left up", dialog == null || !dialog.isShowing());
    }

    /**
     * A daily meeting started from today's row and ended: the next day's row still offers Start,
     * that day's meeting being still to come.
     */
    @Test
    public void aDailyMeetingEndedTodayStillStartsTomorrow() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long soon = System.currentTimeMillis() + 60_000L;
        new UserMeetsInteractor().createMeetBinder("Standup", soon, soon + 1800_000L, TimeZone.getDefault().getID(),
                null, "", false, "FREQ=DAILY", 0, false, false, false, null, null, null);
        ShadowLooper.idleMainLooper();
        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_meetings);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings)
                .getView().findViewById(IdRes.meet_list);
        startOf(list).performClick();
        ShadowLooper.idleMainLooper();
        LiveMeetActivity meet = Robolectric.buildActivity(LiveMeetActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        meet.findViewById(R.id.meet_exit_btn).performClick();
        awaitMeetWork();

        list.findViewById(IdRes.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, startOf(list).getVisibility());
        assertEquals("Start", startOf(list).getText().toString());
    }

    /** A daily meeting begun three days ago, started from today's row, is counted among Home's ongoing meets. */
    @Test
    public void aDailyMeetingBegunDaysAgoStartedTodayIsOngoingOnHome() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long soon = System.currentTimeMillis() + 60_000L - 3 * 86400_000L;
        new UserMeetsInteractor().createMeetBinder("Standup", soon, soon + 1800_000L, TimeZone.getDefault().getID(),
                null, "", false, "FREQ=DAILY", 0, false, false, false, null, null, null);
        ShadowLooper.idleMainLooper();
        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_meetings);
        ShadowLooper.idleMainLooper();
        startOf(main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings).getView()
                .findViewById(IdRes.meet_list)).performClick();
        ShadowLooper.idleMainLooper();
        nav.setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        ViewGroup sections = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home)
                .getChildFragmentManager().findFragmentById(R.id.overview_dashboard).getView()
                .findViewById(R.id.dashboard_sections);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < sections.getChildCount(); i++) {
            rows.add(String.valueOf(((TextView) sections.getChildAt(i)).getText()));
        }
        assertTrue("sections: " + rows, rows.contains("Ongoing meets: 1"));
    }

    /**
     * Ann, invited to Bob's daily meeting, taps Accept on its row in her Meetings tab: the row
     * no longer asks her to accept. Bob starts it on his device: her row offers Join. Bob then
     * deletes the meeting: it leaves her Meetings tab and Home's scheduled meets.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void acceptingAnInvitationFromItsRowStopsAsking() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String ann = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        long soon = System.currentTimeMillis() + 60_000L;
        AtomicReference<UserBinder> made = new AtomicReference<>();
        new UserMeetsInteractor().createMeetBinder("Standup", soon, soon + 1800_000L, TimeZone.getDefault().getID(),
                null, "", false, "FREQ=DAILY", 0, false, false, false, null, null, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        made.set(binder);
                    }
                });
        ShadowLooper.idleMainLooper();
        app.flow2.ChatSearchRequest invitees = new app.flow2.ChatSearchRequest();
        invitees.setUserIds(java.util.Collections.singletonList(ann));
        new UserMeetsInteractor().updateBinderRole(made.get(), "Standup", invitees, null);
        ShadowLooper.idleMainLooper();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_meetings);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings)
                .getView().findViewById(IdRes.meet_list);
        View row = (View) startOf(list).getParent();
        assertEquals(View.VISIBLE, row.findViewById(IdRes.layout_actions).getVisibility());
        row.findViewById(IdRes.btn_accept).performClick();
        ShadowLooper.idleMainLooper();
        row = (View) startOf(list).getParent();
        LaunchApp.screenshot(main, "meet-accepted.png");
        assertEquals(View.GONE, row.findViewById(IdRes.layout_actions).getVisibility());

        ApiClient bobs = new ApiClient();
        assertTrue(ServiceTestAccounts.signIn(bobs, "bob@example.com", "pw-b").isSuccess());
        assertTrue(bobs.send(new ApiRequest("START_MEET_SESSION").put("board_id", made.get().getBoardId())).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, startOf(list).getVisibility());
        assertEquals("Join", startOf(list).getText().toString());
        assertTrue(bobs.send(new ApiRequest("DELETE_USERBOARD").put("userboard_id", made.get().getId())).isSuccess());
        ShadowLooper.idleMainLooper();
        LaunchApp.shown.pause().resume();
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, "Standup", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(0, found.size());
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        main.getWindow().getDecorView().findViewsWithText(found, "Scheduled meets: 0", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    /** The Start/Join button of the row of "Standup", the list laid out again in its place. */
    private static android.widget.Button startOf(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdRes.meet_title);
            if (title != null && "Standup".contentEquals(title.getText())) {
                return list.getChildAt(i).findViewById(IdRes.btn_join);
            }
        }
        throw new AssertionError("no row of Standup");
    }

    private static View clickable(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    /** The roster sits in the meet screen's participant panel; it is laid out as on a phone. */
    private static ListView layOut(ListView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 2000);
        return rows;
    }

    /** Waits until the meet's notification work (MeetWorker) has run, idling the main looper meanwhile. */
    static void awaitMeetWork() throws Exception {
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            boolean done = true;
            for (androidx.work.WorkInfo info : work.getWorkInfosForUniqueWork("meet").get()) {
                done &= info.getState().isFinished();
            }
            if (done) break;
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}

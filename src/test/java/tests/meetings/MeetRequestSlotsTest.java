package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.api.ApiClient;
import app.config.IdRes;
import app.integration.client.AccessTokenProvider;
import app.integration.server.MeetingRequestServer;
import app.meet.ServiceTestAccounts;
import com.belrazo.binder.ui.action.ActionPreviewFragment;
import com.belrazo.binder.ui.action.MeetingScheduleFragment;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.meetrequest.MeetRequestAvailabilityActivity;
import tests.start.LaunchApp;

/**
 * The meeting-request service: on the Profile tab's availability screen Ann opens
 * weekdays 9:00 to 11:00 only; from a chat's Files tab she makes a one-hour meeting request
 * (Add, "New meeting request", its settings, 60 minutes, Days offered: a Tuesday), picks who
 * chooses the time (herself) and goes Next: the preview offers the start times the service works
 * out from her availability, 9:00 and 10:00 that Tuesday. She sends it; on its details, opened
 * from her Actions tab, she picks 10:00 and confirms: the meeting is booked then, and the details
 * show it in place of the times offered.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MeetRequestSlotsTest {

    @Test
    public void thePreviewOffersTheTimesWorkedOutFromTheHostsAvailability() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        tests.home.TimelineTabTest.createChat(client, "Kickoff");
        MeetingRequestServer service = MeetingRequestServer.start();
        String savedUrl = AccessTokenProvider.getBaseUrl();
        MainActivity main;
        NewActionActivity activity;
        List<java.util.Date> next;
        int tuesday = -1;
        try {
            AccessTokenProvider.setBaseUrl(service.baseUrl());
            main = (MainActivity) LaunchApp.launch();

            // Her availability: the Profile tab's menu, Edit, weekdays 09:00-11:00, Save, Save.
            ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_profile);
            ShadowLooper.idleMainLooper();
            Toolbar profileBar = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_profile).getView().findViewById(IdRes.toolbar);
            for (int i = 0; i < profileBar.getMenu().size(); i++) {
                if ("Availability for meeting requests".contentEquals(profileBar.getMenu().getItem(i).getTitle())) {
                    profileBar.getMenu().performIdentifierAction(profileBar.getMenu().getItem(i).getItemId(), 0);
                }
            }
            MeetRequestAvailabilityActivity hours = Robolectric.buildActivity(MeetRequestAvailabilityActivity.class,
                    Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            ShadowLooper.idleMainLooper();
            hours.getSupportFragmentManager().findFragmentById(IdRes.fragment_container).getView().findViewById(IdRes.edit).performClick();
            ShadowLooper.idleMainLooper();
            View editor = hours.getSupportFragmentManager().findFragmentById(IdRes.fragment_container).getView();
            for (int day = 0; day < 7; day++) {
                ViewGroup row = editor.findViewWithTag("day_" + day);
                ((CheckBox) row.getChildAt(0)).setChecked(day >= 1 && day <= 5);
                ((EditText) row.getChildAt(1)).setText("09:00");
                ((EditText) row.getChildAt(2)).setText("11:00");
            }
            editor.findViewWithTag("save").performClick();
            ShadowLooper.idleMainLooper();
            ((Toolbar) hours.findViewById(IdRes.toolbar)).getMenu().findItem(IdRes.save).getActionView().findViewById(IdRes.btn_menu).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(hours.isFinishing());

            // The chat, its Files tab, Add, "New meeting request".
            ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_timeline);
            ShadowLooper.idleMainLooper();
            tests.home.TimelineTabTest.row(main, "Kickoff").performClick();
            AppCompatActivity chat = (AppCompatActivity) Robolectric.buildActivity(OpenChat.ChatActivity.class,
                    Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
            ShadowLooper.idleMainLooper();
            TabLayout tabs = chat.findViewById(IdRes.tab_layout);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (tabs.getTabAt(i).getId() == 1) tabs.selectTab(tabs.getTabAt(i));
            }
            ShadowLooper.idleMainLooper();
            chat.findViewById(IdRes.files_add).performClick();
            ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < entries.getAdapter().getCount(); i++) {
                if ("New meeting request".contentEquals((CharSequence) entries.getAdapter().getItem(i))) {
                    entries.performItemClick(null, i, i);
                }
            }
            ShadowLooper.idleMainLooper();
            Intent opened = Shadows.shadowOf(chat).getNextStartedActivity();
            assertEquals(NewActionActivity.class.getName(), opened.getComponent().getClassName());
            activity = Robolectric.buildActivity(NewActionActivity.class, opened).setup().get();
            ShadowLooper.idleMainLooper();

            // Settings: 60 minutes; Days offered: the first Tuesday.
            activity.findViewById(IdRes.action_editor_settings).performClick();
            ShadowLooper.idleMainLooper();
            ((EditText) activity.findViewById(IdRes.meet_request_duration)).setText("60");
            activity.findViewById(IdRes.meet_request_schedule).performClick();
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            next = MeetingScheduleFragment.nextDays(Calendar.getInstance(), 14);
            for (int i = next.size() - 1; i >= 0; i--) {
                Calendar c = Calendar.getInstance();
                c.setTime(next.get(i));
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && i > 0) tuesday = i;
            }
            ListView days = activity.findViewById(IdRes.meeting_schedule_days);
            days.performItemClick(days.getChildAt(0), tuesday, tuesday);
            activity.onBackPressed();
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();

            // Who picks the time, then Next: the preview.
            activity.findViewById(IdRes.action_editor_assignee).performClick();
            AlertDialog members = (AlertDialog) ShadowDialog.getLatestDialog();
            members.getListView().performItemClick(null, 0, 0);
            ShadowLooper.idleMainLooper();
            activity.findViewById(IdRes.action_editor_commit).performClick();
            ShadowLooper.idleMainLooper();
            Fragment preview = activity.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
            assertTrue(String.valueOf(preview), preview instanceof ActionPreviewFragment);
            RecyclerView slots = preview.getView().findViewById(IdRes.rv_time_slots);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < slots.getChildCount(); i++) {
                shown.add(((TextView) slots.getChildAt(i).findViewById(IdRes.tv_time_slot)).getText().toString());
            }
            assertEquals(Arrays.asList("9:00 AM", "10:00 AM"), shown);
            // its participants row opens the participants screen, titled in its bar
            preview.getView().findViewById(IdRes.layout_participants).performClick();
            AppCompatActivity people = (AppCompatActivity) Robolectric.buildActivity(com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity.class,
                    Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
            assertTrue(((TextView) people.findViewById(IdRes.toolbar).findViewById(IdRes.toolbar_title)).getText().toString().startsWith("Participants ("));
            java.util.ArrayList<View> appName = new java.util.ArrayList<>();
            people.getWindow().getDecorView().findViewsWithText(appName, "Summitven", View.FIND_VIEWS_WITH_TEXT);
            assertTrue(appName.isEmpty());
        } finally {
            AccessTokenProvider.setBaseUrl(savedUrl);
            service.stop();
        }

        // Send; then, as the one who picks, her Actions tab's row opens the request's details.
        Shadows.shadowOf(activity).getOptionsMenu().findItem(IdRes.menu_send).getActionView().findViewById(IdRes.btn_menu).performClick();
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        RecyclerView actions = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions).getView().findViewById(R.id.recyclerview_actions);
        layOut(actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            TextView title = actions.getChildAt(i).findViewById(R.id.title);
            if (title != null && "Meeting request".contentEquals(title.getText())) actions.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        AppCompatActivity details = (AppCompatActivity) Robolectric.buildActivity(com.belrazo.binder.ui.action.ActionDetailsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        layOut(details.findViewById(R.id.rv_transaction_details));
        ShadowLooper.idleMainLooper();
        RecyclerView offered = details.findViewById(R.id.rv_time_slots);
        View ten = null;
        for (int i = 0; i < offered.getChildCount(); i++) {
            if ("10:00 AM".contentEquals(((TextView) offered.getChildAt(i).findViewById(IdRes.tv_time_slot)).getText())) ten = offered.getChildAt(i);
        }
        tap(offered, ten);
        android.widget.Button confirm = null;
        ViewGroup buttons = details.findViewById(R.id.layout_actions);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            android.widget.Button b = buttons.getChildAt(i).findViewById(R.id.btn_action);
            if (b != null && "Confirm".contentEquals(b.getText())) confirm = b;
        }
        assertTrue("Confirm is enabled once a time is picked", confirm.isEnabled());
        confirm.performClick();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The meeting is booked at the picked time, for the request's hour.
        Calendar at = Calendar.getInstance();
        at.setTime(next.get(tuesday));
        at.set(Calendar.HOUR_OF_DAY, 10);
        List<app.model.UserBinder> booked = new ArrayList<>();
        new app.meet.UserMeetsInteractor().fetchBindersUpdatedSince(0, 0, null, new app.meet.ResultCallback<java.util.Collection<app.model.UserBinder>>() {
            @Override
            public void onSuccess(java.util.Collection<app.model.UserBinder> binders) {
                booked.addAll(binders);
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(1, booked.size());
        assertEquals("Meeting request", booked.get(0).getMeetTopic());
        assertEquals(at.getTimeInMillis(), booked.get(0).getScheduledStartTime());
        assertEquals(at.getTimeInMillis() + 3600_000L, booked.get(0).getScheduledEndTime());
        // Its details now show the booked meeting instead of the times offered.
        layOut(details.findViewById(R.id.rv_transaction_details));
        LaunchApp.screenshot(details, "h7-booked.png");
        TextView range = details.findViewById(R.id.tv_time_range);
        assertNotNull("the booked meeting's card", range);
        assertEquals("10:00 AM – 11:00 AM", range.getText().toString().replace('\u202f', ' '));
        assertEquals("Meeting request", ((TextView) details.findViewById(R.id.tv_meet_title)).getText().toString());
        assertNull(details.findViewById(R.id.rv_time_slots));
    }

    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** A finger's tap on row, in list. */
    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}

package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.config.IdRes;
import app.jalvimex.JalviMexEditFragment;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.model.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import tests.start.LaunchApp;

/**
 * Ann schedules a meeting for tomorrow 10:00-11:00; from the app's start she opens
 * the Meetings tab, goes to the next day and taps the meeting's row: the meet editor opens on it;
 * she renames it, moves its start to 14:00 with the date and time pickers, has it remind her 15
 * minutes before and saves: the meeting on the service has the new topic, runs 14:00-15:00 and
 * reminds 15 minutes before, and its editor opened again reads that reminder.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class EditMeetTest {

    private static List<UserBinder> meets() {
        AtomicReference<Collection<UserBinder>> got = new AtomicReference<>();
        new UserMeetsInteractor().fetchBindersUpdatedSince(0, 0, null, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> binders) {
                got.set(binders);
            }
        });
        ShadowLooper.idleMainLooper();
        assertNotNull(got.get());
        return new ArrayList<>(got.get());
    }

    @Test
    public void editingTopicAndTimeChangesTheMeeting() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long at = tomorrowAt10();
        new UserMeetsInteractor().createMeetBinder("Design review", at, at + 3600_000L, TimeZone.getDefault().getID(),
                null, "Mockups", false, null, 0, false, false, false, null, null, null);
        ShadowLooper.idleMainLooper();
        JalviMexEditFragment editor = openEditorFromTab("Design review");
        EditText name = editor.getView().findViewById(IdRes.meet_name);
        assertEquals("Design review", name.getText().toString());
        name.setText("Design review (moved)");

        // Start: same day, 14:00 (the end follows, keeping the hour).
        pickStartTime(editor, 14);
        assertEquals(at + 4 * 3600_000L, meetStartShown(editor, at + 4 * 3600_000L));
        // Reminder: the row opens the picker; "15 minutes before" is what the row then reads,
        // and the picker opened again marks it.
        pickReminder(editor, "15 minutes before").finish();
        assertEquals("15 minutes before", ((TextView) editor.getView().findViewById(IdRes.remind_text)).getText().toString());
        assertEquals("Reminder", ((TextView) ((android.view.ViewGroup) editor.getView().findViewById(IdRes.remind_row)).getChildAt(0)).getText().toString());
        LaunchApp.screenshot(editor.requireActivity(), "h1-meet-editor-reminder.png");
        assertTrue(((android.widget.RadioButton) textView(pickReminder(editor, null), "15 minutes before")).isChecked());
        save(editor);

        UserBinder saved = meets().get(0);
        assertEquals("Design review (moved)", saved.getMeetTopic());
        assertEquals(15, saved.getReminderInterval());
        assertEquals("Mockups", saved.getMeetAgenda());
        assertEquals(at + 4 * 3600_000L, saved.getScheduledStartTime());
        assertEquals(at + 5 * 3600_000L, saved.getScheduledEndTime());
        // Opened again, the saved meeting's reminder row reads what was picked.
        JalviMexEditFragment reopened = openEditorFromTab("Design review (moved)");
        assertEquals("15 minutes before", ((TextView) reopened.getView().findViewById(IdRes.remind_text)).getText().toString());
        LaunchApp.screenshot(reopened.requireActivity(), "h1-meet-editor-reopened.png");
    }

    /**
     * Rule (update all): moving a weekly meeting to another time of day moves the occurrences
     * taken out of its series (its exception dates) to that time too, and keeps its repeat rule.
     */
    @Test
    public void movingAWeeklyMeetingMovesItsSkippedOccurrences() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long at = tomorrowAt10();
        new UserMeetsInteractor().createMeetBinder("Weekly sync", at, at + 3600_000L, TimeZone.getDefault().getID(),
                null, "", false, "FREQ=WEEKLY", 0, false, false, false, null, null, null);
        ShadowLooper.idleMainLooper();
        String nextWeek = app.util.DateTimeUtils.formatWithPattern(at + 7 * 24 * 3600_000L, "yyyyMMdd");
        UserBinder meet = meets().get(0);
        new UserMeetsInteractor().updateBinder(meet, null, null, at, at + 3600_000L, null, null, null, null,
                nextWeek + "T100000", false, true, null, null, null, null, null, null, null, null);
        ShadowLooper.idleMainLooper();

        JalviMexEditFragment editor = openEditorFromTab("Weekly sync");
        pickStartTime(editor, 14);
        save(editor);

        UserBinder saved = meets().get(0);
        assertEquals(at + 4 * 3600_000L, saved.getScheduledStartTime());
        assertEquals("FREQ=WEEKLY", saved.getRrule());
        assertEquals(nextWeek + "T140000", saved.getExdate());
    }

    /**
     * Past the plan's cap: Ann's plan (set on the console) allows one participant a meeting;
     * Invite on her meeting's editor tells her so, and opens no picker.
     */
    @Test
    public void invitingPastThePlansCapTellsWhy() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String ann = client.getUserId();
        ServiceTestAccounts.signOut(client);
        app.api.LocalCapHandlers.setPlan(app.api.LocalService.getInstance(), ann, java.util.Map.of("session_users_max", 1L));
        // the app's start hears her come online (and reads her plan)
        client.addUserStateListener((ApiClient.UserStateListener) app.config.AppServices.getClientDelegate());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long at = tomorrowAt10();
        new UserMeetsInteractor().createMeetBinder("Design review", at, at + 3600_000L, TimeZone.getDefault().getID(),
                null, "", false, null, 0, false, false, false, null, null, null);
        ShadowLooper.idleMainLooper();
        try {
            JalviMexEditFragment editor = openEditorFromTab("Design review");
            ArrayList<View> invite = new ArrayList<>();
            editor.getView().findViewsWithText(invite, "Invite", View.FIND_VIEWS_WITH_TEXT);
            invite.get(0).performClick();
            ShadowLooper.idleMainLooper();
            android.app.Dialog alert = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals("The meeting can have only as many participants as your plan allows. (1/1)",
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // The plan is kept app-wide; later tests start without a cap.
            app.api.LocalCapHandlers.setPlan(app.api.LocalService.getInstance(), ann, java.util.Map.of());
            app.meet.UserCapRepository.getInstance().refreshSettings(null);
        }
    }

    /** Past the plan's meeting length: Save on a meeting longer than the plan allows leaves the editor open, not busy. */
    @Test
    public void savingPastThePlansLengthLeavesTheEditorUsable() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String ann = client.getUserId();
        ServiceTestAccounts.signOut(client);
        app.api.LocalCapHandlers.setPlan(app.api.LocalService.getInstance(), ann, java.util.Map.of("meet_duration_max", 1800_000L));
        client.addUserStateListener((ApiClient.UserStateListener) app.config.AppServices.getClientDelegate());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        long at = tomorrowAt10();
        new UserMeetsInteractor().createMeetBinder("Design review", at, at + 3600_000L, TimeZone.getDefault().getID(),
                null, "", false, null, 0, false, false, false, null, null, null);
        ShadowLooper.idleMainLooper();
        try {
            JalviMexEditFragment editor = openEditorFromTab("Design review");
            ((EditText) editor.getView().findViewById(IdRes.meet_name)).setText("Design review (long)");
            Toolbar toolbar = editor.getView().findViewById(IdRes.toolbar);
            ((Button) toolbar.getMenu().findItem(IdRes.menu_done).getActionView().findViewById(IdRes.action_button)).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(!editor.requireActivity().isFinishing());
            for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                assertTrue("busy", !(shown instanceof android.app.ProgressDialog) || !shown.isShowing());
            }
        } finally {
            app.api.LocalCapHandlers.setPlan(app.api.LocalService.getInstance(), ann, java.util.Map.of());
            app.meet.UserCapRepository.getInstance().refreshSettings(null);
        }
    }

    private static long tomorrowAt10() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTimeInMillis();
    }

    /** From the app's start: the Meetings tab, its next day, and the row of the meeting titled title. */
    private static JalviMexEditFragment openEditorFromTab(String title) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_meetings);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings).getView().findViewById(IdRes.meet_list);
        layOut(list).getChildAt(0).findViewById(IdRes.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        View row = null;
        for (int i = 0; i < layOut(list).getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(IdRes.meet_title);
            if (shown != null && title.contentEquals(shown.getText())) row = list.getChildAt(i);
        }
        assertNotNull("the meeting's row on the next day", row);
        LaunchApp.screenshot(main, "meets-next-day.png");
        row.performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(
                BinderNavigator.getActivityClass(BinderNavigator.TYPE_STACK), next).setup().get();
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof JalviMexEditFragment) return (JalviMexEditFragment) f;
        }
        throw new AssertionError("no meet editor");
    }

    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list;
    }

    /** Taps the start row, keeps the day in the date picker and picks hour:00 in the time picker. */
    private static void pickStartTime(JalviMexEditFragment editor, int hour) {
        FragmentActivity activity = editor.requireActivity();
        editor.getView().findViewById(IdRes.start_time_row).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog datePicker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        assertNotNull(datePicker);
        datePicker.notifyOnDateListener();
        ShadowLooper.idleMainLooper();
        TimePickerDialog timePicker = (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
        assertNotNull(timePicker);
        RadialPickerLayout clock = timePicker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker);
        clock.setTime(new Timepoint(hour, 0));
        timePicker.notifyOnDateListener();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the reminder row and, in the picker it opens, the choice reading pick (none: leaves it open); the picker. */
    private static FragmentActivity pickReminder(JalviMexEditFragment editor, String pick) throws Exception {
        FragmentActivity activity = editor.requireActivity();
        editor.getView().findViewById(IdRes.remind_row).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult open = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        FragmentActivity picker = Robolectric.buildActivity(Class.forName(open.intent.getComponent().getClassName())
                .asSubclass(FragmentActivity.class), open.intent).setup().get();
        ShadowLooper.idleMainLooper();
        if (pick != null) {
            textView(picker, pick).performClick();
            Shadows.shadowOf(activity).receiveResult(open.intent, Shadows.shadowOf(picker).getResultCode(),
                    Shadows.shadowOf(picker).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
        return picker;
    }

    private static View textView(FragmentActivity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /** Taps Save and waits for the editor to close. */
    private static void save(JalviMexEditFragment editor) throws InterruptedException {
        FragmentActivity activity = editor.requireActivity();
        Toolbar toolbar = editor.getView().findViewById(IdRes.toolbar);
        ((Button) toolbar.getMenu().findItem(IdRes.menu_done).getActionView().findViewById(IdRes.action_button)).performClick();
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
    }

    /** The start row shows the picked time (as the editor formats it in the meet's zone). */
    private static long meetStartShown(JalviMexEditFragment editor, long expected) {
        TextView shown = editor.getView().findViewById(IdRes.start_time_text);
        String text = app.util.DateTimeUtils.formatDateTime(editor.getActivity(), expected, TimeZone.getDefault(), TimeZone.getDefault());
        return text.equals(shown.getText().toString()) ? expected : -1;
    }
}

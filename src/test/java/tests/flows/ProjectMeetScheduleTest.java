package tests.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tests.start.LaunchApp.findList;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;

import app.api.ApiClient;
import app.config.IdRes;
import app.integration.client.AccessTokenProvider;
import app.integration.server.ZoomServer;
import app.meet.ServiceTestAccounts;
import app.meet.ui.ZoomSchedulerFragment;
import app.meet2.MeetsFragment;
import app.protocol.ApiRequest;
import app.workspace.ProjectViewModel;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;
import zoom.ZoomLink;

/**
 * Through the first commit's ProjectViewModel: Ann links her Zoom account on the Profile tab;
 * her Meetings tab acts for her workspace "Studio"; its Add Meeting button offers "Schedule meet",
 * whose scheduler's topic defaults to the project's title. She types an agenda and schedules:
 * Zoom makes the meeting under that title, and the Meetings tab lists it on its day. Its row opens
 * the Zoom meet editor, where a new topic saved renames it on Zoom and on the tab.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ProjectMeetScheduleTest {

    @Test
    public void meetingsTabSchedulesForThePrimaryProject() throws Exception {
        String board = annWithWorkspace("Studio");
        ZoomServer zoom = ZoomServer.start();
        String savedUrl = AccessTokenProvider.getBaseUrl();
        try {
            AccessTokenProvider.setBaseUrl(zoom.baseUrl());
            MainActivity main = (MainActivity) LaunchApp.launch();
            BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
            linkZoom(main);

            nav.setSelectedItemId(R.id.tab_meetings);
            ShadowLooper.idleMainLooper();
            Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings);
            assertTrue(tab instanceof MeetsFragment);
            assertEquals(board, new ViewModelProvider(main).get(ProjectViewModel.class).getProject().getBoardId());
            scheduleMeet(tab);
            Fragment screen = opened(ZoomSchedulerFragment.class);
            FragmentActivity stack = screen.requireActivity();
            android.view.View view = screen.getView();
            waitFor(() -> view.findViewById(IdRes.layout_record_vendor).getVisibility() == android.view.View.VISIBLE);
            assertEquals("Studio", ((EditText) view.findViewById(IdRes.meet_name_edit)).getText().toString());
            assertEquals("Reminder", ((android.widget.TextView) ((android.view.ViewGroup) view.findViewById(IdRes.reminder_layout)).getChildAt(0)).getText().toString());

            ((EditText) view.findViewById(IdRes.agenda_edit)).setText("Studio kickoff");
            ((Button) view.findViewById(IdRes.action_button)).performClick();
            waitFor(() -> !zoom.meetingIds().isEmpty() && stack.isFinishing());
            assertEquals(1, zoom.meetingIds().size());
            JSONObject made = zoom.meeting(zoom.meetingIds().get(0));
            assertEquals("Studio", made.getString("topic"));
            assertEquals("Studio kickoff", made.getString("agenda"));

            // Back on the Meetings tab, the meeting's day lists it (the next half hour may be tomorrow's).
            RecyclerView list = tab.getView().findViewById(IdRes.meet_list);
            waitFor(() -> rowTitled(list, "Studio") != null);
            if (rowTitled(list, "Studio") == null) {
                list.findViewById(IdRes.btn_next).performClick();
                waitFor(() -> rowTitled(list, "Studio") != null);
            }
            assertNotNull("the meeting is listed on its day", rowTitled(list, "Studio"));

            // Edit: her meeting's row opens the Zoom meet editor (one reminder row); the topic
            // she saves is the meeting's on Zoom and on the service, so the tab lists it so.
            rowTitled(list, "Studio").performClick();
            ShadowLooper.idleMainLooper();
            Fragment editor = opened(app.meet.ui.EditMeetFragment.class);
            waitFor(() -> editor.getView().findViewById(IdRes.layout_record_vendor).getVisibility() == android.view.View.VISIBLE);
            LaunchApp.screenshot(editor.requireActivity(), "zoom-meet-editor.png");
            java.util.ArrayList<android.view.View> reminders = new java.util.ArrayList<>();
            editor.getView().findViewsWithText(reminders, "No reminder", android.view.View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, reminders.size());
            ((EditText) editor.getView().findViewById(IdRes.meet_name)).setText("Studio review");
            ((Toolbar) editor.getView().findViewById(IdRes.toolbar)).getMenu().findItem(IdRes.menu_done)
                    .getActionView().findViewById(IdRes.action_button).performClick();
            waitFor(() -> editor.requireActivity().isFinishing());
            assertTrue(editor.requireActivity().isFinishing());
            assertEquals("Studio review", zoom.meeting(zoom.meetingIds().get(0)).getString("topic"));
            waitFor(() -> rowTitled(list, "Studio review") != null);
            assertNotNull("the tab lists the new topic", rowTitled(list, "Studio review"));

            // Home counts it among the scheduled meets; deleted in its editor (Delete, Delete), the
            // meeting leaves its day at once, and Home's count.
            nav.setSelectedItemId(R.id.tab_home);
            ShadowLooper.idleMainLooper();
            ArrayList<android.view.View> counted = new ArrayList<>();
            main.getWindow().getDecorView().findViewsWithText(counted, "Scheduled meets: 1", android.view.View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, counted.size());
            nav.setSelectedItemId(R.id.tab_meetings);
            ShadowLooper.idleMainLooper();
            deleteFromRow(rowTitled(list, "Studio review"));
            assertNull(rowTitled(list, "Studio review"));
            assertNull("no empty row in its place", rowTitled(list, ""));
            nav.setSelectedItemId(R.id.tab_home);
            ShadowLooper.idleMainLooper();
            counted.clear();
            main.getWindow().getDecorView().findViewsWithText(counted, "Scheduled meets: 0", android.view.View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, counted.size());
        } finally {
            AccessTokenProvider.setBaseUrl(savedUrl);
            zoom.stop();
        }
    }

    /**
     * On the scheduler Ann picks Repeat, Daily, and a start already past (today 00:00), so
     * Schedule is refused; the screen recreated (turned), its Repeat row still reads
     * "Repeats daily".
     */
    @Test
    public void theRepeatPickedStaysWhenTheSchedulerIsRecreated() throws Exception {
        annWithWorkspace("Studio");
        ZoomServer zoom = ZoomServer.start();
        String savedUrl = AccessTokenProvider.getBaseUrl();
        try {
            AccessTokenProvider.setBaseUrl(zoom.baseUrl());
            MainActivity main = (MainActivity) LaunchApp.launch();
            linkZoom(main);
            ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_meetings);
            ShadowLooper.idleMainLooper();
            scheduleMeet(main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings));
            ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class,
                    Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            ShadowLooper.idleMainLooper();
            MXStackActivity stack = controller.get();
            Fragment screen = stack.getSupportFragmentManager().findFragmentById(IdRes.mx_stack_container);

            screen.getView().findViewById(IdRes.repeat_layout).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult open = Shadows.shadowOf(stack).getNextStartedActivityForResult();
            FragmentActivity repeat = Robolectric.buildActivity(Class.forName(open.intent.getComponent().getClassName())
                    .asSubclass(FragmentActivity.class), open.intent).setup().get();
            ShadowLooper.idleMainLooper();
            ((RadioGroup) repeat.findViewById(IdRes.rg_repeat_frequency)).check(IdRes.rb_repeat_daily);
            repeat.findViewById(IdRes.btn_repeat_done).performClick();
            Shadows.shadowOf(stack).receiveResult(open.intent, Shadows.shadowOf(repeat).getResultCode(),
                    Shadows.shadowOf(repeat).getResultIntent());
            ShadowLooper.idleMainLooper();
            assertEquals("Repeats daily", ((TextView) screen.getView().findViewById(IdRes.repeat_text)).getText().toString());

            screen.getView().findViewById(IdRes.start_date_layout).performClick();
            ShadowLooper.idleMainLooper();
            // a day before today: the picker keeps today's times from the current one on
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            DatePickerDialog date = (DatePickerDialog) stack.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
            date.onDayOfMonthSelected(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                    yesterday.get(Calendar.DAY_OF_MONTH));
            date.notifyOnDateListener();
            ShadowLooper.idleMainLooper();
            TimePickerDialog time = (TimePickerDialog) stack.getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
            ((RadialPickerLayout) time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker))
                    .setTime(new Timepoint(0, 0));
            time.notifyOnDateListener();
            ShadowLooper.idleMainLooper();
            ((Button) screen.getView().findViewById(IdRes.action_button)).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("The start time is in the past. Choose a later time.",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

            controller.recreate();
            ShadowLooper.idleMainLooper();
            Fragment turned = controller.get().getSupportFragmentManager().findFragmentById(IdRes.mx_stack_container);
            LaunchApp.screenshot(controller.get(), "h1-scheduler-recreated.png");
            assertEquals("Repeats daily", ((TextView) turned.getView().findViewById(IdRes.repeat_text)).getText().toString());
        } finally {
            AccessTokenProvider.setBaseUrl(savedUrl);
            zoom.stop();
        }
    }

    /**
     * A repeating meeting: scheduled from the Meetings tab with Repeat Daily, it is listed on
     * its day and the next with its time; renamed from the next day's row, the series keeps its
     * start, so both days list the new name at that time.
     */
    @Test
    public void aDailyMeetingIsListedEachDayAndRenamedAsASeries() throws Exception {
        // her workspace's title is the scheduler's topic
        annWithWorkspace("Daily sync");
        ZoomServer zoom = ZoomServer.start();
        String savedUrl = AccessTokenProvider.getBaseUrl();
        try {
            AccessTokenProvider.setBaseUrl(zoom.baseUrl());
            MainActivity main = (MainActivity) LaunchApp.launch();
            linkZoom(main);
            ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_meetings);
            ShadowLooper.idleMainLooper();
            Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings);
            scheduleMeet(tab);
            Fragment screen = opened(ZoomSchedulerFragment.class);
            FragmentActivity stack = screen.requireActivity();
            // Repeat: Daily on the repeat screen, its choice handed back to the scheduler.
            screen.getView().findViewById(IdRes.repeat_layout).performClick();
            ShadowActivity.IntentForResult open = Shadows.shadowOf(stack).getNextStartedActivityForResult();
            FragmentActivity repeat = Robolectric.buildActivity(Class.forName(open.intent.getComponent().getClassName())
                    .asSubclass(FragmentActivity.class), open.intent).setup().get();
            ((RadioGroup) repeat.findViewById(IdRes.rg_repeat_frequency)).check(IdRes.rb_repeat_daily);
            repeat.findViewById(IdRes.btn_repeat_done).performClick();
            Shadows.shadowOf(stack).receiveResult(open.intent, Activity.RESULT_OK,
                    Shadows.shadowOf(repeat).getResultIntent());
            ((Button) screen.getView().findViewById(IdRes.action_button)).performClick();
            waitFor(stack::isFinishing);

            // Its day (today's or tomorrow's next half hour), then the next day: each lists it at its time.
            RecyclerView list = tab.getView().findViewById(IdRes.meet_list);
            waitFor(() -> rowTitled(list, "Daily sync") != null);
            if (rowTitled(list, "Daily sync") == null) {
                list.findViewById(IdRes.btn_next).performClick();
                waitFor(() -> rowTitled(list, "Daily sync") != null);
            }
            String time = timeOf(rowTitled(list, "Daily sync"));
            list.findViewById(IdRes.btn_next).performClick();
            waitFor(() -> rowTitled(list, "Daily sync") != null);
            assertEquals(time, timeOf(rowTitled(list, "Daily sync")));
            LaunchApp.screenshot(main, "daily-meet-next-day.png");

            rowTitled(list, "Daily sync").performClick();
            ShadowLooper.idleMainLooper();
            Fragment editor = opened(app.meet.ui.EditMeetFragment.class);
            ((EditText) editor.getView().findViewById(IdRes.meet_name)).setText("Daily sync (renamed)");
            ((Toolbar) editor.getView().findViewById(IdRes.toolbar)).getMenu().findItem(IdRes.menu_done)
                    .getActionView().findViewById(IdRes.action_button).performClick();
            waitFor(() -> editor.requireActivity().isFinishing());
            waitFor(() -> rowTitled(list, "Daily sync (renamed)") != null);
            assertEquals(time, timeOf(rowTitled(list, "Daily sync (renamed)")));
            list.findViewById(IdRes.btn_prev).performClick();
            waitFor(() -> rowTitled(list, "Daily sync (renamed)") != null);
            assertEquals(time, timeOf(rowTitled(list, "Daily sync (renamed)")));

            // Deleted from the next day's row (Delete, Continue), the series leaves that day at once, and the first.
            list.findViewById(IdRes.btn_next).performClick();
            waitFor(() -> rowTitled(list, "Daily sync (renamed)") != null);
            deleteFromRow(rowTitled(list, "Daily sync (renamed)"));
            assertNull(rowTitled(list, "Daily sync (renamed)"));
            assertNull("no empty row in its place", rowTitled(list, ""));
            list.findViewById(IdRes.btn_prev).performClick();
            waitFor(() -> rowTitled(list, "Daily sync (renamed)") == null);
            assertNull(rowTitled(list, "Daily sync (renamed)"));
        } finally {
            AccessTokenProvider.setBaseUrl(savedUrl);
            zoom.stop();
        }
    }

    /** Ann signed up and in, with a workspace of that title: its board. */
    static String annWithWorkspace(String title) throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = TimelineTabTest.createChat(client, title);
        ApiRequest project = new ApiRequest("UPDATE_BOARD");
        project.setBinderId(board);
        project.addParam("is_project", true);
        assertTrue(client.send(project, null).isSuccess());
        return board;
    }

    /** The tab's Add Meeting button, then "Schedule meet" in its menu. */
    static void scheduleMeet(Fragment tab) {
        tab.getView().findViewById(IdRes.btn_add_meet).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView items = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if ("Schedule meet".contentEquals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The meeting's row opens its editor: Delete, then the confirmation's Delete (Continue for a series). */
    private static void deleteFromRow(android.view.View row) throws Exception {
        row.performClick();
        ShadowLooper.idleMainLooper();
        Fragment editor = opened(app.meet.ui.EditMeetFragment.class);
        editor.getView().findViewById(IdRes.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> editor.requireActivity().isFinishing());
        assertTrue(editor.requireActivity().isFinishing());
    }

    private static String timeOf(android.view.View row) {
        assertNotNull(row);
        return ((TextView) row.findViewById(IdRes.meet_time)).getText().toString();
    }

    /** Her Zoom link: the Profile tab's "Link Zoom account", through the Zoom sign-in. */
    public static void linkZoom(MainActivity main) throws InterruptedException {
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_profile);
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_profile)
                .getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if ("Link Zoom account".contentEquals(toolbar.getMenu().getItem(i).getTitle())) {
                toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(i).getItemId(), 0);
            }
        }
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(main).getNextStartedActivityForResult();
        Shadows.shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("auth_provider", "ZOOM").putExtra("auth_id", "zoom-auth-1"));
        waitFor(() -> ZoomLink.clientToken() != null);
    }

    /** The fragment of type on the screen the app started last. */
    static <T extends Fragment> T opened(Class<T> type) throws Exception {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        FragmentActivity stack = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(FragmentActivity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        for (Fragment f : stack.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row of the meeting titled so, with the list laid out again in its place; null when not listed. */
    static android.view.View rowTitled(RecyclerView list, String title) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(list.getWidth(), android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(list.getHeight(), android.view.View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView t = list.getChildAt(i).findViewById(IdRes.meet_title);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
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

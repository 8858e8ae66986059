package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.availability.AvailabilityEditFragment;
import app.availability.AvailabilityFragment;
import app.availability.AvailabilityViewModel;
import app.availability.MeetRequestAvailabilityFragment;
import app.availability.RoutingWeekday;
import app.availability.ScheduleFragment;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.meet.SessionManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;
import tests.start.LaunchApp;
import com.belrazo.mepsdk.profile.meetrequest.MeetRequestAvailabilityActivity;

/**
 * From the Profile tab's menu, Ann opens her meeting-request availability, changes Monday to 10:00-16:00,
 * closes Friday, keeps a buffer between meetings and saves; the availability is kept on her
 * account and the screen opened again reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityScreenTest {

    /** Ann, signed up and in, on the Profile tab from the launcher. */
    private static MainActivity annsProfileTab() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "password1", "Ann", "Lee").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "password1").isSuccess());
        MainActivity details = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) details.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_profile);
        ShadowLooper.idleMainLooper();
        return details;
    }

    /** The Profile tab's menu item "Availability for meeting requests". */
    private static MeetRequestAvailabilityActivity open(MainActivity main) {
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_profile);
        android.view.Menu menu = ((Toolbar) tab.getView().findViewById(IdRes.toolbar)).getMenu();
        android.view.MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Availability for meeting requests".contentEquals(menu.getItem(i).getTitle())) item = menu.getItem(i);
        }
        assertNotNull(item);
        ((androidx.appcompat.view.menu.MenuBuilder) menu).performItemAction(item, 0);
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MeetRequestAvailabilityActivity.class.getName(), next.getComponent().getClassName());
        MeetRequestAvailabilityActivity screen = Robolectric.buildActivity(MeetRequestAvailabilityActivity.class, next).setup().get();
        assertEquals("", screen.getSupportActionBar().getTitle().toString());
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void weeklyHoursAndBufferAreSavedAndReadBack() throws Exception {
        MainActivity details = annsProfileTab();

        MeetRequestAvailabilityActivity screen = open(details);
        Fragment main = screen.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        assertTrue(main instanceof MeetRequestAvailabilityFragment);

        main.getView().findViewById(IdRes.edit).performClick();
        ShadowLooper.idleMainLooper();
        Fragment editor = screen.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        assertTrue(String.valueOf(editor), editor instanceof AvailabilityEditFragment);
        ViewGroup monday = editor.getView().findViewWithTag("day_1");
        // a start that is no time of day is refused as such
        ((EditText) monday.getChildAt(1)).setText("25:99");
        editor.getView().findViewWithTag("save").performClick();
        assertEquals(screen.getString(R.string.invalid_time_error), String.valueOf(((EditText) monday.getChildAt(1)).getError()));
        ((EditText) monday.getChildAt(1)).setText("10:00");
        ((EditText) monday.getChildAt(2)).setText("16:00");
        ViewGroup friday = editor.getView().findViewWithTag("day_5");
        ((CheckBox) friday.getChildAt(0)).setChecked(false);
        editor.getView().findViewWithTag("save").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(IdRes.fragment_container) instanceof MeetRequestAvailabilityFragment);

        assertEquals("Time between meetings", ((CompoundButton) main.getView().findViewById(IdRes.switch_buffer_time)).getText().toString());
        ((CompoundButton) main.getView().findViewById(IdRes.switch_buffer_time)).setChecked(true);
        Toolbar toolbar = screen.findViewById(IdRes.toolbar);
        View save = toolbar.getMenu().findItem(IdRes.save).getActionView();
        assertTrue(save.findViewById(IdRes.btn_menu).isEnabled());
        save.findViewById(IdRes.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        JSONObject kept = new JSONObject(SessionManager.getInstance().getTag(AvailabilityViewModel.TAG_NAME).getValue());
        assertEquals(15, kept.getLong("buffer"));
        JSONArray week = kept.getJSONArray("week");
        JSONObject mon = week.getJSONObject(1);
        assertFalse(mon.getBoolean("closed"));
        assertEquals("100000", mon.getJSONArray("slots").getJSONObject(0).getString("start"));
        assertEquals("160000", mon.getJSONArray("slots").getJSONObject(0).getString("end"));
        assertTrue(week.getJSONObject(5).getBoolean("closed"));

        MeetRequestAvailabilityActivity again = open(details);
        AvailabilityViewModel read = new ViewModelProvider(again).get(AvailabilityViewModel.class);
        RoutingWeekday readMonday = read.getWeekDays().get(1);
        assertEquals("100000", readMonday.getSlots().get(0).getStartTime());
        assertTrue(read.getWeekDays().get(5).isClosed());
        assertEquals(15L, read.getDuration());
    }

    /** Add special hours opens a day's editor over the page, hiding it, whose Add hours adds a slot; the day marked Closed and saved is listed closed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSpecialDayMarkedClosedIsListed() throws Exception {
        MainActivity details = annsProfileTab();
        MeetRequestAvailabilityActivity screen = open(details);
        Fragment main = screen.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);

        TextView addDay = main.getView().findViewById(IdRes.add_special_hour);
        assertEquals("Add special hours", addDay.getText().toString());
        addDay.performClick();
        ShadowLooper.idleMainLooper();
        Fragment editor = screen.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        assertTrue(String.valueOf(editor), editor instanceof AvailabilityFragment);
        LaunchApp.screenshot(screen, "h7-special-day.png");
        assertNotNull("the editor hides the page under it", editor.getView().getBackground());
        // its Add hours link reads so and adds a time slot
        TextView add = editor.getView().findViewById(IdRes.tv_add);
        assertEquals("Add hours", add.getText().toString());
        RecyclerView hours = editor.getView().findViewById(IdRes.recyclerview_hours);
        int slots = hours.getAdapter().getItemCount();
        add.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(slots + 1, hours.getAdapter().getItemCount());
        CompoundButton closed = editor.getView().findViewById(IdRes.switch_unavailable);
        assertEquals("Closed", closed.getText().toString());
        closed.setChecked(true);
        ((Toolbar) screen.findViewById(IdRes.toolbar)).getMenu().findItem(IdRes.menu_save).getActionView().findViewById(IdRes.btn_menu).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.getSupportFragmentManager().findFragmentById(IdRes.fragment_container) instanceof MeetRequestAvailabilityFragment);
        RecyclerView days = main.getView().findViewById(IdRes.recyclerview_special_hours);
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        days.layout(0, 0, 1080, days.getMeasuredHeight());
        assertEquals(1, days.getChildCount());
        assertEquals("Closed", ((TextView) days.getChildAt(0).findViewById(IdRes.tv_info)).getText().toString());
    }

    /** Add calendar reads so and opens the calendars to link over the page, hiding it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addCalendarOpensTheCalendars() throws Exception {
        MainActivity details = annsProfileTab();
        MeetRequestAvailabilityActivity screen = open(details);
        LaunchApp.screenshot(screen, "h7-availability.png");
        TextView add = screen.getSupportFragmentManager().findFragmentById(IdRes.fragment_container).getView().findViewById(IdRes.add_calendar);
        assertEquals("Add calendar", add.getText().toString());
        add.performClick();
        ShadowLooper.idleMainLooper();
        Fragment calendars = screen.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        assertTrue(String.valueOf(calendars), calendars instanceof ScheduleFragment);
        assertNotNull("the calendars hide the page under them", calendars.getView().getBackground());
        LaunchApp.screenshot(screen, "h7-add-calendar.png");
    }
}

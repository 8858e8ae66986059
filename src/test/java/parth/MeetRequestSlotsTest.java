package parth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.api.ApiClient;
import app.availability.AvailabilityViewModel;
import app.availability.RoutingWeekday;
import app.availability.TimeSlot;
import app.config.IdRes;
import app.integration.client.AccessTokenProvider;
import app.integration.server.MeetingRequestServer;
import app.meet.ServiceTestAccounts;
import com.belrazo.binder.ui.action.MeetingScheduleFragment;
import com.belrazo.binder.ui.meetingrequest.MeetRequestViewModel;
import schedule.DateAvailability;
import androidx.appcompat.app.AlertDialog;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.tabs.TabLayout;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import partc.LaunchApp;
import com.belrazo.mepsdk.domain.OpenChat;

/**
 * H7 (and J2's meeting-request service): Ann is open only on weekday mornings 9 to 11 with a
 * 30-minute buffer; a one-hour meeting request offers, for a day she picks, the start times the
 * service works out from that (9:00 only, since 10:30 would end past 11), and none on a Sunday.
 * She reaches it from a chat's Files tab: Add, "New meeting request", its settings, 60 minutes, days.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetRequestSlotsTest {

    @Test
    public void offeredSlotsFollowTheHostsAvailability() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        partd.TimelineTabTest.createChat(client, "Kickoff");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        AvailabilityViewModel availability = new ViewModelProvider(activity).get(AvailabilityViewModel.class);
        availability.load();
        List<RoutingWeekday> week = new java.util.ArrayList<>();
        for (int day = 0; day < 7; day++) {
            boolean open = day >= 1 && day <= 5;
            week.add(new RoutingWeekday(day, open ? Collections.singletonList(new TimeSlot("090000", "110000")) : null, !open));
        }
        availability.setWeekDays(week);
        availability.setDuration(30);
        availability.save();
        ShadowLooper.idleMainLooper();

        MeetingRequestServer service = MeetingRequestServer.start();
        String savedUrl = AccessTokenProvider.getBaseUrl();
        try {
            AccessTokenProvider.setBaseUrl(service.baseUrl());
            // From the app's start: the chat, its Files tab, Add, "New meeting request", its settings.
            MainActivity main = (MainActivity) LaunchApp.launch();
            partd.TimelineTabTest.row(main, "Kickoff").performClick();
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
            android.content.Intent opened = Shadows.shadowOf(chat).getNextStartedActivity();
            assertEquals(NewActionActivity.class.getName(), opened.getComponent().getClassName());
            activity = Robolectric.buildActivity(NewActionActivity.class, opened).setup().get();
            ShadowLooper.idleMainLooper();
            activity.findViewById(IdRes.action_editor_settings).performClick();
            ShadowLooper.idleMainLooper();
            ((android.widget.EditText) activity.findViewById(IdRes.meet_request_duration)).setText("60");
            activity.findViewById(IdRes.meet_request_schedule).performClick();
            ShadowLooper.idleMainLooper();
            MeetRequestViewModel request = new ViewModelProvider(activity).get(MeetRequestViewModel.class);
            MeetingScheduleFragment days = (MeetingScheduleFragment) activity.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
            // The service's answer arrives on the main thread.
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }

            List<Date> next = MeetingScheduleFragment.nextDays(Calendar.getInstance(), 14);
            int weekday = -1;
            int sunday = -1;
            for (int i = 0; i < next.size(); i++) {
                Calendar c = Calendar.getInstance();
                c.setTime(next.get(i));
                if (weekday < 0 && c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) weekday = i;
                if (sunday < 0 && c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) sunday = i;
            }
            ListView list = days.getView().findViewById(IdRes.meeting_schedule_days);
            list.performItemClick(list.getChildAt(0), weekday, weekday);
            list.performItemClick(list.getChildAt(0), sunday, sunday);

            List<DateAvailability> offered = request.getAvailabilities();
            assertEquals(2, offered.size());
            for (DateAvailability d : offered) {
                Calendar c = Calendar.getInstance();
                c.setTime(d.getDate());
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                    assertEquals(Arrays.asList("090000"), d.getTimeSlots());
                } else {
                    assertEquals(Collections.emptyList(), d.getTimeSlots());
                }
            }
        } finally {
            AccessTokenProvider.setBaseUrl(savedUrl);
            service.stop();
        }
    }
}

package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.model.UserBinder;

/**
 * Ann schedules meetings through the app's meet interactor; the meetings list for a week
 * shows the one in that week with its topic, agenda and time; moving it changes what the list
 * reads; dismissing it takes it off her list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleMeetTest {
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    private static <T> T await(AtomicReference<T> ref) {
        ShadowLooper.idleMainLooper();
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    private static ResultCallback<UserBinder> into(AtomicReference<UserBinder> ref) {
        return new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                ref.set(binder);
            }
        };
    }

    private static List<UserBinder> list(UserMeetsInteractor meets, long from, long to) {
        AtomicReference<Collection<UserBinder>> got = new AtomicReference<>();
        meets.fetchBindersUpdatedSince(from, to, null, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> binders) {
                got.set(binders);
            }
        });
        return new ArrayList<>(await(got));
    }

    @Test
    public void scheduledMeetingIsListedInItsWeekAndFollowsEdits() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        UserMeetsInteractor meets = new UserMeetsInteractor();

        long monday = 1_800_000_000_000L;
        AtomicReference<UserBinder> review = new AtomicReference<>();
        meets.createMeetBinder("Design review", monday + 10 * HOUR, monday + 11 * HOUR, "Europe/Paris", null,
                "Walk through the mockups", false, "FREQ=WEEKLY;BYDAY=MO", 15, false, false, true, null, null, into(review));
        AtomicReference<UserBinder> later = new AtomicReference<>();
        meets.createMeetBinder("Quarterly plan", monday + 20 * DAY, monday + 20 * DAY + HOUR, "Europe/Paris", null,
                "", false, null, 0, false, false, false, null, null, into(later));
        await(review);
        await(later);

        List<UserBinder> week = list(meets, monday, monday + 7 * DAY);
        // its start (the constant is a Friday) and the Monday its rule holds, each an entry of its own
        assertEquals(2, week.size());
        UserBinder listed = week.get(0);
        assertTrue(listed.isMeet());
        assertEquals("Design review", listed.getMeetTopic());
        assertEquals("Walk through the mockups", listed.getMeetAgenda());
        assertEquals(monday + 10 * HOUR, listed.getScheduledStartTime());
        assertEquals("FREQ=WEEKLY;BYDAY=MO", listed.getRrule());
        assertTrue(listed.isWaitingRoomEnabled());

        AtomicReference<UserBinder> moved = new AtomicReference<>();
        meets.updateBinder(listed, null, "Design review (moved)", monday + 14 * HOUR, monday + 15 * HOUR, null,
                null, null, null, null, false, true, null, null, null, null, null, null, null, into(moved));
        await(moved);
        assertEquals("Design review (moved)", listed.getMeetTopic());
        assertEquals(monday + 14 * HOUR, listed.getScheduledStartTime());

        AtomicReference<Boolean> dismissed = new AtomicReference<>();
        meets.leaveBinder(listed, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                dismissed.set(true);
            }
        });
        await(dismissed);
        assertTrue(list(meets, monday, monday + 7 * DAY).isEmpty());
        assertFalse(list(meets, monday, monday + 30 * DAY).isEmpty());
    }
}

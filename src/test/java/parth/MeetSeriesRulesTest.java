package parth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.links.DialogUtils;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.model.UserBinder;

/**
 * The rules MeetEditPresenter.updateMeetByType picks its change by: a meet that doesn't repeat is
 * the only one of its series; a daily series' first meet with days left is neither the only one
 * nor the last.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetSeriesRulesTest {

    private static UserBinder schedule(String topic, String rrule) {
        long at = System.currentTimeMillis() + 86_400_000L;
        new UserMeetsInteractor().createMeetBinder(topic, at, at + 3600_000L, TimeZone.getDefault().getID(),
                null, "", false, rrule, 0, false, false, false, null, null, null);
        ShadowLooper.idleMainLooper();
        AtomicReference<Collection<UserBinder>> got = new AtomicReference<>();
        new UserMeetsInteractor().fetchBindersUpdatedSince(0, 0, null, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> binders) {
                got.set(binders);
            }
        });
        ShadowLooper.idleMainLooper();
        for (UserBinder meet : new ArrayList<>(got.get())) {
            if (topic.equals(meet.getMeetTopic())) {
                return meet;
            }
        }
        throw new AssertionError("no meet " + topic);
    }

    @Test
    public void seriesPositionDecidesTheChange() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());

        UserBinder once = schedule("Once", null);
        assertTrue(DialogUtils.isOnlyOne(once));

        UserBinder daily = schedule("Daily", "FREQ=DAILY;INTERVAL=1;UNTIL=20991231T235959Z");
        assertTrue(DialogUtils.isOriginalMeet(daily));
        assertFalse(DialogUtils.isLastMeet(daily));
        assertFalse(DialogUtils.isOnlyOne(daily));
    }
}

package parth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.meet2.MeetsFragment;
import app.model.UserBinder;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import partc.LaunchApp;

/**
 * H2: Ann schedules a meeting for today and one for tomorrow; from the app's start, the Meetings
 * tab lists today's under today with its topic, and not tomorrow's.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetsTabTest {

    @Test
    public void todaysMeetingIsListedOnTheMeetingsTab() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        AtomicReference<UserBinder> made = new AtomicReference<>();
        new UserMeetsInteractor().createMeetBinder("Design review", noon.getTimeInMillis(), noon.getTimeInMillis() + 3600_000L,
                TimeZone.getDefault().getID(), null, "", false, null, 0, false, false, false, null, null,
                new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        made.set(binder);
                    }
                });
        new UserMeetsInteractor().createMeetBinder("Tomorrow sync", noon.getTimeInMillis() + 24 * 3600_000L,
                noon.getTimeInMillis() + 25 * 3600_000L, TimeZone.getDefault().getID(), null, "", false, null, 0,
                false, false, false, null, null, null);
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
        boolean listed = false;
        boolean tomorrowListed = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdRes.meet_title);
            listed |= title != null && "Design review".contentEquals(title.getText());
            tomorrowListed |= title != null && "Tomorrow sync".contentEquals(title.getText());
        }
        assertTrue("today's meeting is listed", listed);
        assertTrue("tomorrow's meeting is not", !tomorrowListed);
    }
}

package tests.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.meet.UserBinderInteractorImpl;
import app.model.UserBinder;
import com.belrazo.mepsdk.sr.SRListActivity;

/** From the app's start: the service-request screen lists the user's open requests; typed search narrows the list. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestScreenTest {

    /** Starts the app, opens the Home tab and taps its requests card: the request list. */
    static SRListActivity openRequests() throws Exception {
        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) tests.start.LaunchApp.launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(IdRes.main_bottom_nav)).setSelectedItemId(IdRes.tab_home);
        ShadowLooper.idleMainLooper();
        main.findViewById(IdRes.hv).performClick();
        SRListActivity list = Robolectric.buildActivity(SRListActivity.class, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    @Test
    public void requestsAreListedAndSearched() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "sr@example.com", "pw", "Sam", "R").isSuccess());
        List<UserBinder> made = new ArrayList<>();
        UserBinderInteractorImpl requests = new UserBinderInteractorImpl();
        requests.scheduleMeeting("Printer broken", "It jams", 0, false, true, null, null, null, ChatMessagesTest.into(made));
        requests.scheduleMeeting("New laptop", "Mine is slow", 0, false, true, null, null, null, ChatMessagesTest.into(made));
        ShadowLooper.idleMainLooper();
        assertEquals(2, made.size());

        SRListActivity activity = openRequests();
        TabLayout tabs = activity.findViewById(IdRes.sr_tabs);
        assertEquals("Open (2)", String.valueOf(tabs.getTabAt(0).getText()));
        RecyclerView list = activity.findViewById(IdRes.sr_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("tip row and two requests", 3, list.getAdapter().getItemCount());

        SearchView search = activity.findViewById(IdRes.sr_search);
        search.setQuery("printer", true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView title = list.getLayoutManager().findViewByPosition(0).findViewById(IdRes.sr_title);
        assertEquals("Printer broken", title.getText().toString());
    }
}

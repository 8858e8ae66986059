package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.talmelor.summitven.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * From the Home dashboard, a subscription channel's post is on the subscriptions list, and its
 * detail page shows what was posted.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFeedsTest {

    private ApiClient client;
    private String channelId;

    @Before
    public void setUp() {
        client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "ann@example.com", "secret12", "Ann", "Lee");
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "secret12").isSuccess());
        ApiResponse created = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Company News"), null);
        channelId = created.getData().getString("board_id");
        ApiRequest flag = new ApiRequest("UPDATE_BOARD");
        flag.setObjectId(channelId);
        flag.addParam("is_subscription", true);
        assertTrue(client.send(flag, null).isSuccess());
        // An ordinary chat is not a channel.
        client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Lunch"), null);
    }

    private void post(String title, String summary) {
        ApiRequest req = new ApiRequest("POST_GENERAL_FEED");
        req.setObjectId(channelId);
        req.addParam("title", title);
        req.addParam("summary", summary);
        req.addParam("label", "HR");
        req.addParam("detail_items", "[{\"label\":\"Where\",\"value\":\"Main office\"}]");
        assertTrue(client.send(req, null).isSuccess());
    }

    /** From the Home dashboard's subscriptions row, a post's detail page shows what was posted. */
    @Test
    public void detailPageShowsThePost() throws Exception {
        post("Office closed Friday", "The office is closed on Friday.");
        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) tests.start.LaunchApp.launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.main_bottom_nav))
                .setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        ViewGroup sections = main.findViewById(R.id.dashboard_sections);
        View row = null;
        for (int i = 0; i < sections.getChildCount(); i++) {
            if (String.valueOf(((TextView) sections.getChildAt(i)).getText()).startsWith("Subscription links")) row = sections.getChildAt(i);
        }
        row.performClick();
        Activity subscriptions = Robolectric.buildActivity(SubscriptionsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = subscriptions.findViewById(R.id.Tr);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(0).performClick();
        Activity detail = Robolectric.buildActivity(GeneralFeedDetailActivity.class,
                Shadows.shadowOf(subscriptions).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Office closed Friday", ((TextView) detail.findViewById(R.id.gF)).getText().toString());
        assertEquals("The office is closed on Friday.", ((TextView) detail.findViewById(R.id.OE)).getText().toString());
        // the title bar's back arrow closes the detail page
        androidx.appcompat.widget.Toolbar bar = detail.findViewById(R.id.yx);
        assertEquals("Company News", String.valueOf(bar.getTitle()));
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(detail.isFinishing());
    }
}

package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;

/** The Home tab lists my flows (boards of type 100), latest first, and a row opens its flow. */
@RunWith(RobolectricTestRunner.class)
public class HomeFlowsTest {

    @Test
    public void homeTabListsMyFlows() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        board(client, "Client onboarding", 100);
        board(client, "Team lunch", 0);
        board(client, "Vendor review", 100);

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home);
        RecyclerView list = tab.getView().findViewById(R.id.overview_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        List<String> flows = new ArrayList<>();
        View first = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.flow_title);
            if (title == null) continue;
            flows.add(String.valueOf(title.getText()));
            if (first == null) first = list.getChildAt(i);
        }
        assertEquals(Arrays.asList("Vendor review", "Client onboarding"), flows);

        first.performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(open);
    }

    private static void board(ApiClient client, String name, int type) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        create.addParam("type", type);
        assertTrue(client.send(create, null).isSuccess());
    }
}

package partg;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActionOverviewFragment;
import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import partc.LaunchApp;

/**
 * G1.1: from the app's start, the Actions tab lists the to-do assigned to me under "your turn"
 * and the one I gave someone else under pending.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTabTest {

    @Test
    public void actionsTabListsMyActions() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        String board = client.send(create, null).getData().getString("board_id");
        todo(client, board, "Pack the kitchen", client.getUserId());
        todo(client, board, "Book the van", "someone-else");

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();

        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions);
        assertTrue(tab instanceof ActionOverviewFragment);
        RecyclerView list = tab.getView().findViewById(R.id.recyclerview_actions);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) titles.add(String.valueOf(title.getText()));
        }
        assertTrue("rows: " + titles, titles.contains("Pack the kitchen"));
        assertTrue("rows: " + titles, titles.contains("Book the van"));
        assertTrue("mine comes first, under your turn", titles.indexOf("Pack the kitchen") < titles.indexOf("Book the van"));
    }

    @Test
    public void filtersChosenOnTheTabNarrowTheList() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        String board = client.send(create, null).getData().getString("board_id");
        todo(client, board, "Pack the kitchen", client.getUserId());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions);

        // the filter screen answers "created by others" (9): my own to-do leaves the list
        tab.onActivityResult(2021, Activity.RESULT_OK, new Intent().putExtra("result", new int[]{9}));
        ShadowLooper.idleMainLooper();
        List<String> byOthers = titles(tab);
        assertTrue("rows: " + byOthers, !byOthers.contains("Pack the kitchen"));
        assertTrue("rows: " + byOthers, byOthers.contains(main.getString(R.string.No_Matching_Actions)));

        // "created by me" (8) brings it back
        tab.onActivityResult(2021, Activity.RESULT_OK, new Intent().putExtra("result", new int[]{8}));
        ShadowLooper.idleMainLooper();
        assertTrue(titles(tab).contains("Pack the kitchen"));
    }

    @Test
    public void bottomRowOpensTheCompletedActions() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        String board = client.send(create, null).getData().getString("board_id");
        String done = todo(client, board, "Pack the kitchen", client.getUserId());
        todo(client, board, "Book the van", client.getUserId());
        ApiRequest complete = new ApiRequest("UPDATE_TODO");
        complete.setObjectId(board);
        complete.setItemId(done);
        complete.addParam("is_completed", true);
        assertTrue(client.send(complete, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions);
        List<String> open = titles(tab, R.id.recyclerview_actions);
        assertTrue("rows: " + open, open.contains("Book the van") && !open.contains("Pack the kitchen"));

        RecyclerView list = tab.getView().findViewById(R.id.recyclerview_actions);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.layout).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        Activity completed = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment shown = ((androidx.fragment.app.FragmentActivity) completed).getSupportFragmentManager().getFragments().get(0);
        List<String> rows = titles(shown, R.id.recyclerView);
        assertTrue("rows: " + rows, rows.contains("Pack the kitchen") && !rows.contains("Book the van"));
    }

    private static List<String> titles(Fragment tab) {
        return titles(tab, R.id.recyclerview_actions);
    }

    private static List<String> titles(Fragment tab, int listId) {
        RecyclerView list = tab.getView().findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) titles.add(String.valueOf(title.getText()));
        }
        return titles;
    }

    private static String todo(ApiClient client, String board, String name, String assignee) {
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setObjectId(board);
        req.addParam("name", name);
        req.addParam("assignee", assignee);
        app.protocol.ApiResponse resp = client.send(req, null);
        assertTrue(resp.isSuccess());
        return resp.getData().getString("id");
    }
}

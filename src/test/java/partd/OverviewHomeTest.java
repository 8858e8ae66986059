package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.overview.OverviewActivity;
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
import overview.OverviewFragment;
import partc.LaunchApp;

/**
 * D2: from the app's start, the Home tab's overview lists the actions waiting for me, and its
 * view-all row opens the action overview screen.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class OverviewHomeTest {

    @Test
    public void homeTabListsMyActionsAndViewAllOpensTheOverview() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest todo = new ApiRequest("CREATE_TODO");
        todo.setObjectId(board);
        todo.addParam("name", "Pack the kitchen");
        todo.addParam("assignee", client.getUserId());
        assertTrue(client.send(todo, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home);
        assertTrue("Home tab: " + tab, tab instanceof OverviewFragment);

        RecyclerView list = tab.getView().findViewById(R.id.overview_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        View viewAll = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.gF);
            if (title != null) titles.add(String.valueOf(title.getText()));
            if (list.getChildAt(i).findViewById(R.id.YC) != null) viewAll = list.getChildAt(i).findViewById(R.id.YC);
        }
        assertEquals("action rows", 1, titles.size());
        assertEquals("Pack the kitchen", titles.get(0));

        assertNotNull("view-all row", viewAll);
        viewAll.performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(OverviewActivity.class.getName(), open.getComponent().getClassName());
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class, open).setup().visible().get();
        ShadowLooper.idleMainLooper();
        Fragment shown = overview.getSupportFragmentManager().findFragmentById(R.id.overview_container);
        assertTrue("overview screen: " + shown, shown instanceof ActionOverviewFragment);
        androidx.appcompat.widget.Toolbar bar = overview.findViewById(R.id.toolbar);
        TextView heading = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) heading = (TextView) bar.getChildAt(i);
        }
        assertEquals("My actions", String.valueOf(heading.getText()));
        assertEquals("title cut short", 0, heading.getLayout().getEllipsisCount(0));
    }

    /** D2: a tap on an approval's row on the Home tab opens its details, with its Approve button. */
    @Test
    public void homeTabApprovalRowOpensItsDetails() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Lease");
        String board = client.send(create, null).getData().getString("board_id");
        org.json.JSONArray buttons = new org.json.JSONArray().put(new app.model.Transaction.ApprovalAction("ok", "branding", "Approve", "",
                "Approve", false, true, false, "ACTION_TYPE_APPROVE").toJson());
        ApiRequest action = new ApiRequest("CREATE_TRANSACTION");
        action.setObjectId(board);
        action.addParam("title", "Approve the lease");
        action.addParam("type", 10);
        action.addParam("status", 10);
        action.addParam("steps", new org.json.JSONArray().put(new org.json.JSONObject().put("assignee", client.getUserId())
                .put("order_number", 1).put("actions", buttons)));
        assertTrue(client.send(action, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home).getView().findViewById(R.id.overview_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.gF);
            if (title != null && "Approve the lease".contentEquals(title.getText())) list.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull("the details open", open);
        android.app.Activity details = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(android.app.Activity.class), open).setup().get();
        ShadowLooper.idleMainLooper();
        partg.ConversationScreens.layout(details);
        LaunchApp.screenshot(details, "d-home-approval-details.png");
        assertEquals("Approve the lease", String.valueOf(((TextView) details.findViewById(R.id.tv_action_title)).getText()));
        assertNotNull(partg.ConversationScreens.find(details.getWindow().getDecorView(), "Approve"));
    }
}

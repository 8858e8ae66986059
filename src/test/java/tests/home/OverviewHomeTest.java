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
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActionOverviewFragment;
import app.overview.OverviewAdapter;
import app.api.ApiClient;
import app.core.AppContext;
import app.api.LocalService;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import overview.OverviewFragment;
import tests.start.LaunchApp;
import tests.actions.ConversationScreens;

/**
 * From the app's start, the Home tab's overview lists the actions waiting for me (and, while it shows,
 * follows those made or deleted elsewhere, with its count), and its view-all row opens the action overview screen.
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

        // The to-do completed from its Home row leaves the Home tab
        list.getChildAt(titleRow(list, "Pack the kitchen", "")).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Activity details = tests.actions.ConversationScreens.started(main);
        details.findViewById(R.id.o2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("still listed", -1, titleRow(list, "Pack the kitchen", ""));

        // while Home shows, an approval and then a to-do made for me elsewhere are listed; the approval
        // deleted there leaves the list and the count, as does the to-do deleted there
        String ann = client.getUserId();
        ApiRequest fence = new ApiRequest("CREATE_TRANSACTION");
        fence.setObjectId(board);
        fence.addParam("title", "Approve the fence").addParam("type", 10).addParam("status", 10);
        fence.addParam("steps", new JSONArray().put(new JSONObject().put("assignee", ann).put("type", 10)));
        ApiRequest delete = new ApiRequest("DELETE_TRANSACTION");
        delete.setObjectId(board);
        delete.setItemId(LocalService.getInstance().execute(ann, fence, null).getData().getString("id"));
        ShadowLooper.idleMainLooper();
        ApiRequest van = new ApiRequest("CREATE_TODO");
        van.setObjectId(board);
        van.addParam("name", "Book the van").addParam("assignee", ann);
        ApiRequest dropVan = new ApiRequest("DELETE_TODO");
        dropVan.setObjectId(board);
        dropVan.setItemId(LocalService.getInstance().execute(ann, van, null).getData().getString("id"));
        ShadowLooper.idleMainLooper();
        assertTrue(titleRow(list, "Approve the fence", "") >= 0 && titleRow(list, "Book the van", "") >= 0);
        ConversationScreens.layout(main);
        assertNotNull(ConversationScreens.find(main.getWindow().getDecorView(), "1 open (0 overdue, 0 due today)"));
        assertTrue(LocalService.getInstance().execute(ann, delete, null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals(-1, titleRow(list, "Approve the fence", ""));
        assertTrue(LocalService.getInstance().execute(ann, dropVan, null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals("deleted elsewhere, still listed", -1, titleRow(list, "Book the van", ""));
        ConversationScreens.layout(main);
        LaunchApp.screenshot(main, "d-home-after-delete.png");
        assertNotNull(ConversationScreens.find(main.getWindow().getDecorView(), "0 open (0 overdue, 0 due today)"));
    }

    /** The index of the laid-out row with that title whose date line ends with sender, -1 for none. */
    private static int titleRow(RecyclerView list, String title, String sender) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.gF), date = list.getChildAt(i).findViewById(R.id.OE);
            if (t != null && title.contentEquals(t.getText()) && String.valueOf(date.getText()).endsWith(sender)) return i;
        }
        return -1;
    }

    /**
     * A sign document's row reads its sender; Bo's and Cy's approvals of the same title each
     * open their own details from their rows, with its Approve button.
     */
    @Test
    public void homeTabApprovalRowOpensItsDetails() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String board = tests.files.SignDocumentTest.sentToAnn(client)[0];
        String ann = client.getUserId();
        String cy = ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").getData().getString("user_id");
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        assertTrue(client.send(invite.addParam("user_ids", java.util.Collections.singletonList(cy)), null).isSuccess());
        org.json.JSONArray buttons = new org.json.JSONArray().put(new app.model.Transaction.ApprovalAction("ok", "branding", "Approve", "",
                "Approve", false, true, false, "ACTION_TYPE_APPROVE").toJson());
        for (String sender : new String[]{"bo@example.com pw-b", "cy@example.com pw-c"}) {
            assertTrue(ServiceTestAccounts.signIn(client, sender.split(" ")[0], sender.split(" ")[1]).isSuccess());
            ApiRequest action = new ApiRequest("CREATE_TRANSACTION");
            action.setObjectId(board);
            action.addParam("title", "Approve the quote");
            action.addParam("type", 10);
            action.addParam("status", 10);
            action.addParam("steps", new org.json.JSONArray().put(new org.json.JSONObject().put("assignee", ann)
                    .put("order_number", 1).put("actions", buttons)));
            assertTrue(client.send(action, null).isSuccess());
        }
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home).getView().findViewById(R.id.overview_list);
        assertTrue("the document's row reads its sender", titleRow(list, "lease.pdf", "\u2022 Bo B") >= 0);
        list.getChildAt(titleRow(list, "Approve the quote", "\u2022 Cy C")).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull("the details open", open);
        android.app.Activity details = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(android.app.Activity.class), open).setup().get();
        ShadowLooper.idleMainLooper();
        tests.actions.ConversationScreens.layout(details);
        LaunchApp.screenshot(details, "d-home-approval-details.png");
        assertEquals("Approve the quote", String.valueOf(((TextView) details.findViewById(R.id.tv_action_title)).getText()));
        assertNotNull("Cy's approval opens", tests.actions.ConversationScreens.find(details.getWindow().getDecorView(), "Cy C"));
        assertNotNull(tests.actions.ConversationScreens.find(details.getWindow().getDecorView(), "Approve"));
    }

    /** A list that follows the adapter's notices holds as many rows as the adapter after a load. */
    @Test
    public void overviewLoadTellsItsListOfTheRowsItAdds() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        OverviewAdapter adapter = new OverviewAdapter(1, RuntimeEnvironment.getApplication());
        int[] seen = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                seen[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                seen[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                seen[0] -= itemCount;
            }
        });
        adapter.setItems(new ArrayList<>(), 0);
        assertEquals(1, adapter.getItemCount());
        assertEquals(adapter.getItemCount(), seen[0]);
    }
}

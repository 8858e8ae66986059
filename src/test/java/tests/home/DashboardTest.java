package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.flows.DashboardFragment;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.actions.ActionScreens;
import tests.actions.ConversationScreens;

/**
 * From the app's start, the Home tab's dashboard lists the action waiting for me (not Ken's) under
 * its chat's name, with the open count DashboardPresenter computed; of my two conversations, one meet
 * is counted as scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DashboardTest {

    @Test
    public void homeDashboardListsMyOpenAction() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ken@example.com", "pw-k", "Ken", "K").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ken@example.com", "pw-k").isSuccess());
        String ken = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest action = new ApiRequest("CREATE_TRANSACTION");
        action.setObjectId(board);
        action.addParam("title", "Approve the quote");
        action.addParam("status", 10);
        action.addParam("steps", new JSONArray().put(new JSONObject().put("assignee", client.getUserId()).put("type", 10)));
        assertTrue(client.send(action, null).isSuccess());
        // Ken's action in the same chat waits on him, not on me
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", java.util.Collections.singletonList(ken));
        assertTrue(client.send(invite, null).isSuccess());
        ApiRequest kens = new ApiRequest("CREATE_TRANSACTION");
        kens.setObjectId(board);
        kens.addParam("title", "Ken signs the form");
        kens.addParam("status", 10);
        kens.addParam("steps", new JSONArray().put(new JSONObject().put("assignee", ken).put("type", 10)));
        assertTrue(client.send(kens, null).isSuccess());
        ApiRequest meet = new ApiRequest("SCHEDULE_MEET");
        meet.addParam("topic", "Weekly");
        meet.addParam("scheduled_start_time", System.currentTimeMillis() + 3600000L);
        meet.addParam("scheduled_end_time", System.currentTimeMillis() + 7200000L);
        assertTrue(client.send(meet, null).isSuccess());
        // my QR code's address, as a user tag
        ApiRequest tag = new ApiRequest("CREATE_USER_TAG");
        tag.addParam("key", "qrcode_url");
        tag.addParam("value", "https://localhost/card/ann");
        assertTrue(client.send(tag, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home);
        Fragment dashboard = home.getChildFragmentManager().findFragmentById(R.id.overview_dashboard);
        assertTrue("dashboard: " + dashboard, dashboard instanceof DashboardFragment);

        View root = dashboard.getView();
        LaunchApp.screenshot(main, "d-home-dashboard.png");
        assertEquals("1 open (0 overdue, 0 due today)",
                String.valueOf(((TextView) root.findViewById(R.id.dashboard_count)).getText()));
        assertEquals("[Approve the quote ・wx: Move]", actionNames(root).toString());
        ViewGroup sections = root.findViewById(R.id.dashboard_sections);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < sections.getChildCount(); i++) rows.add(String.valueOf(((TextView) sections.getChildAt(i)).getText()));
        assertTrue("sections: " + rows, rows.contains("Scheduled meets: 1"));
        // the QR code shown reads as that address
        android.graphics.Bitmap code = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) root.findViewById(R.id.dashboard_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("https://localhost/card/ann", new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
    }

    /** A to-do of mine made in a chat is counted and listed on the Home tab; completed on its details screen, it leaves the open count and overview list. */
    @Test
    public void homeDashboardDropsTodoCompleted() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String ann = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        ConversationScreens.groupChat(client, "Move", ann);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        MainActivity main = (MainActivity) LaunchApp.launch();
        ConversationScreens.newTodo(main, "Move", "Pack the kitchen", "Ann");

        ActionScreens.Opened details = ActionScreens.openFromActionsTab("Pack the kitchen");
        ((BottomNavigationView) details.main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        Fragment home = details.main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home);
        View root = home.getChildFragmentManager().findFragmentById(R.id.overview_dashboard).getView();
        TextView count = root.findViewById(R.id.dashboard_count);
        assertEquals("1 open (0 overdue, 0 due today)", String.valueOf(count.getText()));
        // the screen itself lays out the guide row and the to-do (not only what fits a scroll area's height)
        ConversationScreens.layout(details.main);
        assertEquals(2, ((RecyclerView) root.findViewById(R.id.dashboard_list)).getChildCount());
        assertEquals("[Pack the kitchen ・wx: Move]", actionNames(root).toString());
        // the overview's list below it too (its first row heads it)
        assertEquals("Pack the kitchen", String.valueOf(((TextView) laidOut(home.getView().findViewById(R.id.overview_list))
                .getChildAt(1).findViewById(R.id.gF)).getText()));
        ConversationScreens.tap(details.screen.getWindow().getDecorView(), "Done");
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(details.main);
        LaunchApp.screenshot(details.main, "d-home-after-todo-done.png");
        assertEquals("0 open (0 overdue, 0 due today)", String.valueOf(count.getText()));
        // nor does the overview's list below it show it
        RecyclerView overview = laidOut(home.getView().findViewById(R.id.overview_list));
        for (int i = 0; i < overview.getChildCount(); i++) {
            TextView name = overview.getChildAt(i).findViewById(R.id.gF);
            assertTrue(name == null || !"Pack the kitchen".contentEquals(name.getText()));
        }
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** The dashboard's action rows: name and chat line. */
    private static List<String> actionNames(View root) {
        RecyclerView list = laidOut(root.findViewById(R.id.dashboard_list));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.gz);
            if (name != null) names.add(name.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.hz)).getText());
        }
        return names;
    }
}

package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.json.JSONArray;
import org.json.JSONObject;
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
import app.api.LocalService;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import tests.start.LaunchApp;
import tests.files.SignDocumentTest;
import tests.flows.TodoDetailsScreenTest;

/**
 * From the app's start, the Actions tab lists the to-do assigned to me under "your turn"
 * and the one I gave someone else under pending.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ActionsTabTest {

    @Test
    public void actionsTabListsMyActions() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Move", bo);
        todo(client, board, "Pack the kitchen", client.getUserId());
        todo(client, board, "Book the van", "someone-else");
        // a to-do Bo gave himself is nothing Ann waits on
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        todo(client, board, "Fix the bike", bo);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest done = new ApiRequest("UPDATE_TODO");
        done.setObjectId(board);
        done.setItemId(todo(client, board, "Buy boxes", client.getUserId()));
        assertTrue(client.send(done.addParam("is_completed", true), null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();

        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions);
        assertTrue(tab instanceof ActionOverviewFragment);
        // one title bar: no window action bar above the tab's title; the tab's Filters still show
        org.junit.Assert.assertNull(main.findViewById(R.id.action_bar_container));
        assertTrue(main.findViewById(R.id.btn_filter).isShown());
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
        assertTrue("rows: " + titles, !titles.contains("Fix the bike"));

        // the list's last row opens the completed actions, under their title with a back arrow
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.layout).performClick();
        Activity completed = ConversationScreens.started(main);
        ConversationScreens.layout(completed);
        assertTrue(ConversationScreens.find(completed.getWindow().getDecorView(), "Buy boxes") != null);
        LaunchApp.titleThenBack(completed, "Completed actions");
    }

    @Test
    public void filtersChosenOnTheTabNarrowTheList() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Move", bo);
        todo(client, board, "Pack the kitchen", client.getUserId());
        approval(client, board, "Approve the fence", client.getUserId());
        approval(client, board, "Approve the paint colour", bo);
        SignDocumentTest.send(client, board, "lease.pdf", client.getUserId(), bo, "bo");

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions);

        // Filters (the tab's toolbar button) opens the filter screen; "Created by others" leaves
        // my own to-do out of the list
        pickFilter(main, tab, R.id.item_create_by_others);
        List<String> byOthers = titles(tab);
        assertTrue("rows: " + byOthers, !byOthers.contains("Pack the kitchen"));
        assertTrue("rows: " + byOthers, byOthers.contains(main.getString(R.string.No_Matching_Actions)));

        // "Created by me" brings it back
        pickFilter(main, tab, R.id.item_create_by_me);
        assertTrue(titles(tab).contains("Pack the kitchen"));

        // "Assigned to others" and "Assigned to me" sort approvals and sign documents as they do to-dos
        pickFilter(main, tab, R.id.item_assigned_to_others);
        LaunchApp.screenshot(main, "g-actions-assigned-to-others.png");
        String none = main.getString(R.string.No_Matching_Actions);
        assertEquals(List.of("Your turn", none, "Pending", "lease.pdf", "Approve the paint colour"), titles(tab));
        // Bo posts in the chat and gives me a to-do: the lists reload under the filter
        ApiRequest post = new ApiRequest("CREATE_COMMENT");
        post.setBinderId(board);
        assertTrue(LocalService.getInstance().execute(bo, post.addParam("text", "Fence is up"), null).isSuccess());
        ApiRequest gift = new ApiRequest("CREATE_TODO");
        gift.setObjectId(board);
        gift.addParam("name", "Sweep the porch").addParam("assignee", client.getUserId());
        assertTrue(LocalService.getInstance().execute(bo, gift, null).isSuccess());
        ShadowLooper.idleMainLooper();
        // the button still counts the two filters chosen (created by me, assigned to others)
        TextView filters = main.findViewById(R.id.btn_filter);
        assertEquals(main.getString(R.string.Filters_x, 2), String.valueOf(filters.getText()));
        assertEquals(List.of("Your turn", none, "Pending", "lease.pdf", "Approve the paint colour"), titles(tab));
        pickFilter(main, tab, R.id.item_assigned_to_me);
        assertEquals(List.of("Your turn", "Approve the fence", "Pack the kitchen", "Pending", none), titles(tab));
        // a to-do completed on its details screen leaves the list, which keeps the filters
        MXStackActivity details = TodoDetailsScreenTest.openDetails(main,
                tab.getView().findViewById(R.id.recyclerview_actions), "Pack the kitchen");
        details.findViewById(R.id.o2).performClick();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(main, "g-actions-filter-kept.png");
        assertEquals(List.of("Your turn", "Approve the fence", "Pending", none), titles(tab));
    }

    /** The Actions tab, opened before, lists the to-do made meanwhile in a conversation, once. */
    @Test
    public void todoMadeInAChatIsListedOnceOnTheActionsTabOpenedBefore() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String ann = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        ConversationScreens.groupChat(client, "Move", ann);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_actions);
        ConversationScreens.newTodo(main, "Move", "Pack the kitchen", "Ann");

        nav.setSelectedItemId(R.id.tab_actions);
        List<String> mine = ActionScreens.yourTurn(main);
        LaunchApp.screenshot(main, "g-actions-tab-after-chat.png");
        assertEquals(java.util.Collections.singletonList("Pack the kitchen"), mine);
        assertEquals(1, java.util.Collections.frequency(titles(main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions)), "Pack the kitchen"));
    }

    /**
     * A to-do deleted on its details, opened from its conversation's Actions tab (a board
     * that is no personal binder has one), leaves that tab and the landing Actions tab.
     */
    @Test
    public void todoDeletedFromAConversationLeavesBothActionsLists() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        create.addParam("type", 500);
        String board = client.send(create, null).getData().getString("board_id");
        todo(client, board, "Pack the kitchen", client.getUserId());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList("Pack the kitchen"), ActionScreens.yourTurn(main));
        nav.setSelectedItemId(R.id.tab_timeline);
        ShadowLooper.idleMainLooper();
        tests.home.TimelineTabTest.row(main, "Move").performClick();
        Activity chat = ConversationScreens.started(main);
        ConversationScreens.tab(chat, chat.getString(R.string.Actions));
        ConversationScreens.layout(chat);
        RecyclerView actions = chat.findViewById(R.id.recyclerview_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (ConversationScreens.find(actions.getChildAt(i), "Pack the kitchen") != null) actions.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        Activity details = ConversationScreens.started(chat);
        assertEquals("Delete", String.valueOf(Shadows.shadowOf(details).getOptionsMenu().findItem(1002).getTitle()));
        Shadows.shadowOf(details).clickMenuItem(1002);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("the details close", details.isFinishing());

        ConversationScreens.layout(chat);
        LaunchApp.screenshot(chat, "g-todo-deleted.png");
        assertTrue("the conversation's Actions tab lists no action", !actions.isShown());
        assertTrue("and says so", ConversationScreens.find(chat.getWindow().getDecorView(), "No actions") != null);
        nav.setSelectedItemId(R.id.tab_actions);
        assertEquals(java.util.Collections.emptyList(), ActionScreens.yourTurn(main));
        LaunchApp.screenshot(main, "g-todo-deleted-tab.png");
    }

    /** A conversation's Actions tab, Add Actions, New form: the form is listed there and waits on the member picked. */
    @Test
    public void newFormFromAConversationsActionsTab() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Intake");
        create.addParam("type", 500);
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(client.send(create, null).getData().getString("board_id"));
        assertTrue(client.send(invite.addParam("user_ids", java.util.Arrays.asList(bo)), null).isSuccess());

        Activity chat = ConversationScreens.open("Intake");
        ConversationScreens.tab(chat, chat.getString(R.string.Actions));
        ConversationScreens.layout(chat);
        ConversationScreens.tap(chat.getWindow().getDecorView(), "Add Actions");
        ConversationScreens.tap(chat.getWindow().getDecorView(), "New form");
        Activity editor = ConversationScreens.started(chat);
        ((android.widget.EditText) editor.findViewById(R.id.input_title)).setText("Allergies");
        for (String step : new String[]{"Next", "Add assignee", "Next"}) {
            ConversationScreens.layout(editor);
            ConversationScreens.tap(editor.getWindow().getDecorView(), step);
            if (step.equals("Add assignee")) ConversationScreens.pickMember(editor, "Bo");
        }
        ConversationScreens.layout(editor);
        LaunchApp.screenshot(editor, "g-actions-new-form.png");
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Send");
        assertTrue(editor.isFinishing());

        ConversationScreens.layout(chat);
        LaunchApp.screenshot(chat, "g-actions-form-sent.png");
        assertTrue(ConversationScreens.find(chat.getWindow().getDecorView(), "Allergies") != null);
        // it waits on Bo
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        ActionScreens.Opened bos = ActionScreens.openFromActionsTab("Allergies");
        assertEquals(java.util.Collections.singletonList("Allergies"), ActionScreens.yourTurn(bos.main));
    }

    /** Pending lists what I gave others, not an action someone else gave a third member of my chat. */
    @Test
    public void pendingHoldsOnlyWhatIGaveOthers() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Move", bo, cy);
        todo(client, board, "Book the van", bo);
        ApiRequest approval = new ApiRequest("CREATE_TRANSACTION");
        approval.setObjectId(board);
        approval.addParam("title", "Approve the quote").addParam("type", 10).addParam("status", 10);
        approval.addParam("steps", new JSONArray().put(new JSONObject().put("assignee", cy).put("type", 10)));
        assertTrue(LocalService.getInstance().execute(bo, approval, null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        SignDocumentTest.send(client, board, "lease.pdf", cy, bo, "ann");
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        List<String> pending = titles(main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions));
        LaunchApp.screenshot(main, "g-actions-pending-mine.png");
        assertTrue("rows: " + pending, pending.contains("Book the van") && !pending.contains("Approve the quote") && !pending.contains("lease.pdf"));
    }

    /** The Actions tab, open, drops from Pending the to-do I gave Bo once he completes it. */
    @Test
    public void pendingFollowsTheAssigneeCompletingIt() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Move", bo);
        String van = todo(client, board, "Book the van", bo);

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions);
        assertTrue(titles(tab).contains("Book the van"));
        ApiRequest done = new ApiRequest("UPDATE_TODO");
        done.setObjectId(board);
        done.setItemId(van);
        assertTrue(LocalService.getInstance().execute(bo, done.addParam("is_completed", true), null).isSuccess());
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(main, "g-actions-pending-followed.png");
        assertNull("still listed", ConversationScreens.find(tab.getView(), "Book the van"));
    }

    private static void pickFilter(MainActivity main, Fragment tab, int row) throws Exception {
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btn_filter).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(open.getComponent().getClassName().equals(MXStackActivity.class.getName()));
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(screen);
        LaunchApp.screenshot(screen, "g-actions-filter.png");
        assertEquals("Filters", screen.getSupportActionBar().getTitle().toString());
        screen.findViewById(row).performClick();
        screen.findViewById(R.id.actions_filter_apply).performClick();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(main).receiveResult(open, Shadows.shadowOf(screen).getResultCode(),
                Shadows.shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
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

    private static void approval(ApiClient client, String board, String title, String assignee) throws Exception {
        ApiRequest req = new ApiRequest("CREATE_TRANSACTION");
        req.setObjectId(board);
        req.addParam("title", title).addParam("type", 10).addParam("status", 10);
        req.addParam("steps", new JSONArray().put(new JSONObject().put("assignee", assignee).put("type", 10)));
        assertTrue(client.send(req, null).isSuccess());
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

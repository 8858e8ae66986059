package tests.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import app.api.ApiClient;
import app.meet.BinderTodoListInteractor;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import tests.start.LaunchApp;
import todo.TodoDetailsFragment;

/**
 * From the app's start, a to-do row of the Actions tab opens the to-do's details
 * screen (the flow details screen with the to-do as its header); its action button completes the
 * to-do in its conversation, and the Actions tab then no longer lists it under your turn;
 * messages typed there are posted and listed.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TodoDetailsScreenTest {

    @Test
    public void todoRowOpensDetailsWhoseButtonCompletesIt() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Move"), null)
                .getData().getString("board_id");
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setObjectId(board);
        req.addParam("name", "Pack the kitchen");
        req.addParam("assignee", client.getUserId());
        assertTrue(client.send(req, null).isSuccess());
        req.addParam("name", "Book the van");
        req.addParam("assignee", "someone-else");
        assertTrue(client.send(req, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions);
        RecyclerView list = tab.getView().findViewById(R.id.recyclerview_actions);
        MXStackActivity screen = openDetails(main, list, "Pack the kitchen");

        // Two typed messages are posted in the to-do's conversation and listed in its feed
        for (String message : new String[]{"Boxes are in the hall", "Tape too"}) {
            ((android.widget.EditText) screen.findViewById(R.id.message_input)).setText(message);
            screen.findViewById(R.id.btn_send_message).performClick();
            ShadowLooper.idleMainLooper();
        }
        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(board);
        read.addParam("property", "comments");
        List<String> stored = new ArrayList<>();
        for (app.protocol.ResponseData c : client.send(read, null).getData().getList("comments")) stored.add(c.getString("text"));
        assertEquals(java.util.Arrays.asList("Boxes are in the hall", "Tape too"), stored);
        String shown = feedTexts(screen);
        assertTrue(shown, shown.contains("Boxes are in the hall") && shown.contains("Tape too"));

        assertEquals("Mark as complete", String.valueOf(((TextView) screen.findViewById(R.id.o2)).getText()));
        screen.findViewById(R.id.o2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("the to-do reads completed", completed(board, "Pack the kitchen"));
        // Its details list the change under the created event
        tests.actions.ConversationScreens.layout(screen);
        LaunchApp.screenshot(screen, "g-todo-completed-event.png");
        assertTrue(feedTexts(screen), feedTexts(screen).contains("To-do completed"));

        // Back on the Actions tab, the to-do is no longer under your turn (its pending one stays)
        nav.setSelectedItemId(R.id.tab_home);
        nav.setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        assertTrue(titles(list).contains("Book the van"));
        assertTrue("still listed: " + titles(list), !titles(list).contains("Pack the kitchen"));

        // The other to-do's details list its own messages, not the first one's
        MXStackActivity other = openDetails(main, list, "Book the van");
        tests.actions.ConversationScreens.layout(other);
        LaunchApp.screenshot(other, "g-todo-own-messages.png");
        assertTrue(feedTexts(other), !feedTexts(other).contains("Boxes are in the hall"));
        // its created event reads in words; the assignee row holds its MORE button beside the name
        assertTrue(feedTexts(other), feedTexts(other).contains("A to-do was created"));
        int[] name = new int[2], more = new int[2];
        other.findViewById(R.id.yz).getLocationOnScreen(name);
        other.findViewById(R.id.Xg).getLocationOnScreen(more);
        assertTrue(more[0] > name[0] && Math.abs(more[1] - name[1]) < other.findViewById(R.id.Xg).getHeight());
    }

    private static String feedTexts(android.app.Activity screen) {
        RecyclerView feed = screen.findViewById(R.id.feed_list);
        feed.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        feed.layout(0, 0, 1080, 4000);
        return texts(feed);
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private static List<String> titles(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) out.add(String.valueOf(title.getText()));
        }
        return out;
    }

    /** Taps the to-do's row on the Actions tab and returns its details screen. */
    public static MXStackActivity openDetails(MainActivity main, RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.contentEquals(title.getText())) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull("the to-do is listed", row);
        row.performClick();
        ShadowLooper.idleMainLooper();

        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), open.getComponent().getClassName());
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment details = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof TodoDetailsFragment) details = f;
        }
        assertNotNull("the to-do's details screen shows", details);
        assertEquals(name, ((TextView) screen.findViewById(R.id.gF)).getText().toString());
        return screen;
    }

    /** An open to-do's menu offers Edit and a due date (the reminder only without Edit); the day picked is saved. */
    @Test
    public void todoMenuSetsItsDueDate() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Move"), null)
                .getData().getString("board_id");
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setObjectId(board);
        req.addParam("name", "Pack the kitchen");
        req.addParam("assignee", client.getUserId());
        assertTrue(client.send(req, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions);
        MXStackActivity screen = openDetails(main, tab.getView().findViewById(R.id.recyclerview_actions), "Pack the kitchen");

        android.view.Menu menu = Shadows.shadowOf(screen).getOptionsMenu();
        assertEquals("Edit", String.valueOf(menu.findItem(1030).getTitle()));
        assertNull("no reminder beside Edit", menu.findItem(1031));
        assertEquals("Set due date", String.valueOf(menu.findItem(1027).getTitle()));
        Shadows.shadowOf(screen).clickMenuItem(1027);
        ShadowLooper.idleMainLooper();
        Fragment details = screen.getSupportFragmentManager().findFragmentByTag("TodoDetailsFragment");
        Fragment picker = details.getChildFragmentManager().findFragmentByTag("DUE_DATE_PICKER");
        assertNotNull("the day picker opens", picker);
        picker.getView().findViewById(screen.getResources().getIdentifier("mdtp_ok", "id", screen.getPackageName())).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("the due date is saved", todo(board, "Pack the kitchen").getDueDate() > 0);
        tests.actions.ConversationScreens.layout(screen);
        LaunchApp.screenshot(screen, "g-todo-due-event.png");
        assertTrue(feedTexts(screen), feedTexts(screen).contains("To-do due"));
    }

    /** Edit on the details opens the to-do's editor; the title saved there heads the details. */
    @Test
    public void editSavesTheNewTitleShownOnTheDetails() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Move"), null)
                .getData().getString("board_id");
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setObjectId(board);
        req.addParam("name", "Pack the kitchen");
        req.addParam("assignee", client.getUserId());
        assertTrue(client.send(req, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions);
        MXStackActivity screen = openDetails(main, tab.getView().findViewById(R.id.recyclerview_actions), "Pack the kitchen");

        assertEquals("Edit", String.valueOf(Shadows.shadowOf(screen).getOptionsMenu().findItem(1030).getTitle()));
        Shadows.shadowOf(screen).clickMenuItem(1030);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent edit = Shadows.shadowOf(screen).getNextStartedActivity();
        android.app.Activity editor = Robolectric.buildActivity(com.belrazo.binder.ui.action.NewActionActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        tests.actions.ConversationScreens.layout(editor);
        LaunchApp.screenshot(editor, "g-todo-edit.png");
        android.widget.EditText title = editor.findViewById(R.id.todo_title);
        assertEquals("Pack the kitchen", title.getText().toString());
        assertEquals("Ann A", ((TextView) editor.findViewById(R.id.todo_assignee)).getText().toString());
        title.setText("Pack the kitchen and hall");
        editor.findViewById(R.id.todo_commit).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());

        assertEquals("Pack the kitchen and hall", todo(board, "Pack the kitchen and hall").getName());
        assertTrue("the details stay open", !screen.isFinishing());
        tests.actions.ConversationScreens.layout(screen);
        LaunchApp.screenshot(screen, "g-todo-details-edited.png");
        assertEquals("Pack the kitchen and hall", ((TextView) screen.findViewById(R.id.gF)).getText().toString());
    }

    private static boolean completed(String board, String name) {
        Task t = todo(board, name);
        return t != null && t.isCompleted();
    }

    private static Task todo(String board, String name) {
        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.init(new Room(board), null);
        List<TodoListItem> found = new ArrayList<>();
        todos.loadTodos(new ResultCallback<List<TodoListItem>>() {
            @Override
            public void onSuccess(List<TodoListItem> items) {
                found.addAll(items);
            }
        });
        for (TodoListItem item : found) {
            if (item instanceof Task && name.equals(((Task) item).getName())) {
                return (Task) item;
            }
        }
        return null;
    }
}

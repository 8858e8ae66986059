package tests.actions;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/** Taps from the launcher into a conversation and its tabs, as a person does. */
public final class ConversationScreens {
    private ConversationScreens() {
    }

    /** A conversation of the signed-in user with other members, named name. */
    public static String groupChat(ApiClient client, String name, String... otherUserIds) {
        String board = TimelineTabTest.createChat(client, name);
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", java.util.Arrays.asList(otherUserIds));
        assertTrue(client.send(invite, null).isSuccess());
        return board;
    }

    /** Starts the app, taps the conversation's row on the Chats tab, and returns its screen. */
    public static Activity open(String title) throws Exception {
        MainActivity main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, title).performClick();
        return started(main);
    }

    /** From the landing screen's Chats tab: opens chat, Files, New to-do titled title, assigned to assignee, sent. */
    public static void newTodo(MainActivity main, String chat, String title, String assignee) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(com.talmelor.summitven.R.id.main_bottom_nav)).setSelectedItemId(com.talmelor.summitven.R.id.tab_timeline);
        ShadowLooper.idleMainLooper();
        TimelineTabTest.row(main, chat).performClick();
        Activity conversation = started(main);
        tab(conversation, conversation.getString(com.talmelor.summitven.R.string.FILES));
        menuItem(conversation, com.talmelor.summitven.R.id.files_add, "New to-do");
        Activity editor = started(conversation);
        ((android.widget.EditText) editor.findViewById(com.talmelor.summitven.R.id.input_title)).setText(title);
        for (String step : new String[]{"Next", "Add assignee", "Next", "Send"}) {
            layout(editor);
            tap(editor.getWindow().getDecorView(), step);
            if (step.equals("Add assignee")) pickMember(editor, assignee);
        }
        assertTrue(editor.isFinishing());
    }

    /** Builds the screen the activity last started. */
    public static Activity started(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started from " + from, next != null);
        Activity screen;
        try {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Taps the conversation's tab with this text. */
    public static void tab(Activity screen, String text) {
        TabLayout tabs = screen.findViewById(IdRes.tab_layout);
        List<CharSequence> seen = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            seen.add(tabs.getTabAt(i).getText());
            if (text.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no tab " + text + " in " + seen);
    }

    /** Taps the shown view (button, row) whose text is text. */
    public static void tap(View root, String text) {
        View found = find(root, text);
        assertTrue("nothing reads " + text, found != null);
        found.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the button, then the row of the menu it opens that reads item. */
    public static void menuItem(Activity screen, int button, String item) {
        screen.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView rows = menu.getListView();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            seen.add(String.valueOf(rows.getAdapter().getItem(i)));
            if (item.equals(seen.get(i))) {
                rows.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + item + " in " + seen);
    }

    /** In the member chooser the screen opened for a result, taps the member named name. */
    public static void pickMember(Activity from, String name) {
        org.robolectric.shadows.ShadowActivity.IntentForResult open = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertTrue("no chooser opened", open != null);
        Activity chooser = Robolectric.buildActivity(com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity.class, open.intent).setup().get();
        androidx.recyclerview.widget.RecyclerView list = chooser.findViewById(IdRes.recyclerView);
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), name) != null || text(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                Shadows.shadowOf(from).receiveResult(open.intent, Shadows.shadowOf(chooser).getResultCode(),
                        Shadows.shadowOf(chooser).getResultIntent());
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no member " + name);
    }

    private static String text(View v) {
        if (v instanceof TextView) return String.valueOf(((TextView) v).getText());
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
        }
        return out.toString();
    }

    /** Lays the screen out phone-sized, so lists bind their rows. */
    public static void layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        ShadowLooper.idleMainLooper();
    }
}

package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tests.start.LaunchApp.findList;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.api.LocalCapHandlers;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import app.conversation.ConversationSettingsFragment;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import event.BusEvent;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/**
 * From the app's start: a long tap on a chat of the Chats tab opens its settings,
 * which list its members and rename it to the name typed in (a chat of two takes the other
 * member's name, so this one has three).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChatSettingsFromTimelineTest {

    static OpenChatSetting.ChatSettingActivity openSettings(ApiClient client, String chat) throws Exception {
        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        TimelineTabTest.row(main, chat).performLongClick();
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(OpenChatSetting.ChatSettingActivity.class.getName(), started.getComponent().getClassName());
        OpenChatSetting.ChatSettingActivity settings =
                Robolectric.buildActivity(OpenChatSetting.ChatSettingActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static List<String> memberNames(View root) {
        RecyclerView list = root.findViewById(R.id.members_list);
        // the whole screen, so the rows sit under the header as a person sees them
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null) names.add(String.valueOf(title.getText()));
        }
        return names;
    }

    @Test
    public void settingsListMembersAndRenameTheChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] made = launchPlan(client);
        String board = made[0], bo = made[1], cy = made[2];

        OpenChatSetting.ChatSettingActivity settings = openSettings(client, "Launch plan");
        View root = settings.getWindow().getDecorView();
        List<String> members = memberNames(root);
        assertTrue("members: " + members, members.toString().contains("Bo"));
        assertTrue("members: " + members, members.toString().contains("Cy"));
        assertTrue("members: " + members, members.toString().contains("Tia"));

        root.findViewById(R.id.btn_rename).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_name);
        assertEquals("Launch plan", name.getText().toString());
        name.setText("  Launch plan v2 ");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Launch plan v2", app.api.LocalService.getInstance().readProperty(board, "", "name"));

        // Copy invitation link copies the link the service issues; Share link then shows it on its own page
        root.findViewById(R.id.copy_link_row).performClick();
        ShadowLooper.idleMainLooper();
        String copied = String.valueOf(((android.content.ClipboardManager) settings.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
        String code = (String) app.api.LocalService.getInstance().readProperty(board, "", "invite_code");
        // the code goes in URL-safe Base64 on one line, so the link ends with it
        assertTrue(copied, copied.startsWith("Tia shared Launch plan v2 with you: https://") && copied.endsWith("&pwd="
                + android.util.Base64.encodeToString(code.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP)));
        root.findViewById(R.id.share_row).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(copied.substring(copied.indexOf("https://")), ((TextView) settings.findViewById(app.config.IdRes.w6)).getText().toString());

        // Notes opens its own titled page, whose back arrow closes it
        root.findViewById(R.id.notes_entry).performClick();
        android.app.Activity notes = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Notes", String.valueOf(((androidx.appcompat.widget.Toolbar) notes.findViewById(R.id.toolbar)).getTitle()));
        tests.chat.ChatTabTest.upButton(notes.getWindow().getDecorView()).performClick();
        assertTrue(notes.isFinishing());
    }

    /** Closing the settings lets go of their presenter: it no longer hears the app's events. */
    @Test
    public void closedSettingsStopListening() throws Exception {
        launchPlan(ServiceTestAccounts.freshService());
        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        TimelineTabTest.row(main, "Launch plan").performLongClick();
        ShadowLooper.idleMainLooper();
        ActivityController<OpenChatSetting.ChatSettingActivity> controller = Robolectric.buildActivity(
                OpenChatSetting.ChatSettingActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        Field session = ConversationSettingsFragment.class.getDeclaredField("chatSession");
        session.setAccessible(true);
        Object presenter = session.get(controller.get().getSupportFragmentManager()
                .findFragmentByTag(ConversationSettingsFragment.class.getSimpleName()));
        assertTrue(EventBus.getDefault().isRegistered(presenter));
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(presenter));
    }

    /** The member row's menu removes that member from the conversation, once confirmed. */
    @Test
    public void memberMenuRemovesTheMember() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] made = launchPlan(client);
        String board = made[0], bo = made[1], cy = made[2];

        OpenChatSetting.ChatSettingActivity settings = openSettings(client, "Launch plan");
        View root = settings.getWindow().getDecorView();
        memberNames(root);
        RecyclerView list = root.findViewById(R.id.members_list);
        View boRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null && title.getText().toString().contains("Bo")) boRow = list.getChildAt(i);
        }
        assertNotNull(boRow);
        boRow.findViewById(R.id.iv_more).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView items = findList(popup.getContentView());
        int remove = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (settings.getString(R.string.member_action_manage).equals(String.valueOf(items.getAdapter().getItem(i)))) remove = i;
        }
        assertTrue("menu has the remove item", remove >= 0);
        items.performItemClick(null, remove, items.getAdapter().getItemId(remove));
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<String> left = new ArrayList<>();
        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(board);
        read.addParam("property", "users");
        for (app.protocol.ResponseData d : client.send(read, null).getData().getList("users")) {
            left.add(d.getString("user_id"));
        }
        assertTrue("members left: " + left, !left.contains(bo) && left.contains(cy) && left.contains(client.getUserId()));
    }

    /** An invitee who has not joined gets the invitation again from her row's menu, also while the chat is open. */
    @Test
    public void memberMenuResendsTheInvitation() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String board = launchPlan(client)[0];
        client.send(new ApiRequest("CREATE_RELATION").addParam("email", "dee@example.com")
                .addParam("first_name", "Dee").addParam("last_name", "D"), null);
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("emails", Arrays.asList("dee@example.com"));
        assertTrue(client.send(invite, null).isSuccess());
        // an open to-do of hers puts the resend among her row's actions
        client.send(new ApiRequest("CREATE_TODO").addParam("board_id", board).addParam("name", "Read the plan")
                .addParam("assignee", "pending:dee@example.com"), null);

        for (int sent = 1; sent <= 2; sent++) {
            MainActivity main = (MainActivity) LaunchApp.launch();
            if (sent == 2) {
                // the chat open first, so the settings reuse its registered handler
                TimelineTabTest.row(main, "Launch plan").performClick();
                tests.actions.ConversationScreens.started(main);
            }
            TimelineTabTest.row(main, "Launch plan").performLongClick();
            ShadowLooper.idleMainLooper();
            OpenChatSetting.ChatSettingActivity settings = (OpenChatSetting.ChatSettingActivity) tests.actions.ConversationScreens.started(main);
            View root = settings.getWindow().getDecorView();
            memberNames(root);
            RecyclerView list = root.findViewById(R.id.members_list);
            View deeRow = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
                if (title != null && title.getText().toString().startsWith("Dee")) deeRow = list.getChildAt(i);
            }
            deeRow.findViewById(R.id.iv_more).performClick();
            ShadowLooper.idleMainLooper();
            ListView items = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
            int resend = -1;
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if ("Resend invitation".equals(String.valueOf(items.getAdapter().getItem(i)))) resend = i;
            }
            items.performItemClick(null, resend, items.getAdapter().getItemId(resend));
            ShadowLooper.idleMainLooper();
            root.findViewById(R.id.btn_resend_invitation).performClick();
            ShadowLooper.idleMainLooper();
            LaunchApp.screenshot(settings, "e2-resend-invitation-" + sent + ".png");
            assertEquals(sent, ((Number) app.api.LocalService.getInstance().readProperty(board, "pending:dee@example.com", "invitations_sent")).intValue());
            ArrayList<View> shown = new ArrayList<>();
            root.findViewsWithText(shown, settings.getString(R.string.invitation_sent), View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, shown.size());
            // the page's own back arrow returns to the settings
            View page = (View) root.findViewById(R.id.btn_resend_invitation).getParent();
            shown.clear();
            page.findViewsWithText(shown, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            shown.get(0).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(null, root.findViewById(R.id.btn_resend_invitation));
        }
    }

    /** Show all members opens the full list, which takes a member out while the chat is open; back from it, the chat opens again; a direct chat's lists each member once. */
    @Test
    public void showAllMembersListsThemAndTheChatStillOpens() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] made = launchPlan(client);
        assertTrue(ServiceTestAccounts.signUp(client, "cal@example.com", "pw-c", "Cal", "C").isSuccess());
        LocalCapHandlers.makeClient(LocalService.getInstance(), client.getUserId());
        String cal = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "sam@example.com", "pw-s", "Sam", "S").isSuccess());
        LocalOrgConsole.makeServiceAccount(LocalService.getInstance(), client.getUserId());
        String sam = client.getUserId();
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        for (String peer : new String[]{made[2], cal, sam}) {
            assertTrue(client.send(new ApiRequest("CREATE_CONVERSATION").addParam("user_ids", Arrays.asList(peer)), null).isSuccess());
        }

        MainActivity main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, "Launch plan").performClick();
        tests.actions.ConversationScreens.started(main);
        TimelineTabTest.row(main, "Launch plan").performLongClick();
        ShadowLooper.idleMainLooper();
        OpenChatSetting.ChatSettingActivity settings = (OpenChatSetting.ChatSettingActivity) tests.actions.ConversationScreens.started(main);
        View root = settings.getWindow().getDecorView();
        root.findViewById(R.id.show_all_members).performClick();
        ShadowLooper.idleMainLooper();
        memberNames(root);
        LaunchApp.screenshot(settings, "e2-all-members.png");
        RecyclerView all = root.findViewById(R.id.recycler_view);
        androidx.appcompat.widget.Toolbar bar = ((View) all.getParent()).findViewById(R.id.toolbar);
        assertEquals("Members (3)", String.valueOf(bar.getTitle()));
        assertEquals(3, all.getChildCount());
        all.getChildAt(0).findViewById(R.id.iv_more).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int remove = items.getAdapter().getCount() - 1;
        assertEquals(settings.getString(R.string.member_action_manage), String.valueOf(items.getAdapter().getItem(remove)));
        items.performItemClick(null, remove, items.getAdapter().getItemId(remove));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(made[0]);
        read.addParam("property", "users");
        for (app.protocol.ResponseData d : client.send(read, null).getData().getList("users")) {
            assertTrue("Bo left", !made[1].equals(d.getString("user_id")));
        }
        tests.chat.ChatTabTest.upButton(bar).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, root.findViewById(R.id.recycler_view));

        main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, "Launch plan").performClick();
        assertTrue(!tests.actions.ConversationScreens.started(main).isFinishing());

        // a direct chat (with a colleague, a client, a service account) lists each of its two members once
        for (String peer : new String[]{"Sam", "Cal", "Cy"}) {
            settings = openSettings(client, peer);
            root = settings.getWindow().getDecorView();
            assertEquals(Arrays.asList(peer + " " + peer.charAt(0), "Tia T"), memberNames(root));
            assertEquals("2 members", String.valueOf(((TextView) root.findViewById(R.id.member_count)).getText()));
            // and again after the reload an updated flow in the chat asks for (event 221, posted as its presenters do)
            EventBus.getDefault().post(new BusEvent(221));
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList(peer + " " + peer.charAt(0), "Tia T"), memberNames(root));
        }
        LaunchApp.screenshot(settings, "e2-direct-settings.png");
        root.findViewById(R.id.show_all_members).performClick();
        ShadowLooper.idleMainLooper();
        memberNames(root);
        LaunchApp.screenshot(settings, "e2-direct-members.png");
        all = root.findViewById(R.id.recycler_view);
        bar = ((View) all.getParent()).findViewById(R.id.toolbar);
        assertEquals("Members (2)", String.valueOf(bar.getTitle()));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < all.getChildCount(); i++) {
            names.add(String.valueOf(((TextView) all.getChildAt(i).findViewById(R.id.tv_title)).getText()));
        }
        assertEquals(Arrays.asList("Cy C", "Tia T"), names);
    }

    /** On Show all members, a member's Reassign opens the chooser and Change role makes them owner, with no retry after. */
    @Test
    public void showAllMembersReassignAndChangeRoleDoWhatTheySay() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] made = launchPlan(client);
        OpenChatSetting.ChatSettingActivity settings = openSettings(client, "Launch plan");
        View root = settings.getWindow().getDecorView();
        root.findViewById(R.id.show_all_members).performClick();
        ShadowLooper.idleMainLooper();
        memberNames(root);
        RecyclerView all = root.findViewById(R.id.recycler_view);
        View boRow = null;
        for (int i = 0; i < all.getChildCount(); i++) {
            if (((TextView) all.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().startsWith("Bo")) boRow = all.getChildAt(i);
        }
        boRow.findViewById(R.id.iv_more).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int reassign = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (settings.getString(R.string.member_action_reassign).equals(String.valueOf(items.getAdapter().getItem(i)))) reassign = i;
        }
        items.performItemClick(null, reassign, items.getAdapter().getItemId(reassign));
        ShadowLooper.idleMainLooper();
        Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(ReassignMemberActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(client.getUserId(), LocalService.getInstance().readProperty(made[0], "", "owner"));

        boRow.findViewById(R.id.ll_label).performClick();
        ShadowLooper.idleMainLooper();
        items = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        Dialog before = ShadowDialog.getLatestDialog();
        items.performItemClick(null, 0, items.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(settings, "e2-all-members-change-role.png");
        assertEquals(made[1], LocalService.getInstance().readProperty(made[0], "", "owner"));
        assertEquals("no retry dialog", before, ShadowDialog.getLatestDialog());
        assertNull(Shadows.shadowOf(settings).getNextStartedActivity());
    }

    /** The owner hands the chat over to a member through the member's "Change role" label. */
    @Test
    public void ownerMakesAMemberOwner() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] made = launchPlan(client);
        String board = made[0], bo = made[1], cy = made[2];

        OpenChatSetting.ChatSettingActivity settings = openSettings(client, "Launch plan");
        View root = settings.getWindow().getDecorView();
        memberNames(root);
        RecyclerView list = root.findViewById(R.id.members_list);
        View label = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title.getText().toString().startsWith("Bo")) label = list.getChildAt(i).findViewById(R.id.ll_label);
            else if (title.getText().toString().startsWith("Tia")) assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.ll_label).getVisibility());
        }
        assertEquals(View.VISIBLE, label.getVisibility());
        label.performClick();
        ShadowLooper.idleMainLooper();
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        assertEquals(settings.getString(R.string.change_role), String.valueOf(items.getAdapter().getItem(0)));
        items.performItemClick(null, 0, items.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();

        assertEquals(bo, app.api.LocalService.getInstance().readProperty(board, "", "owner"));
        assertEquals("owner", app.api.LocalService.getInstance().readProperty(board, bo, "role"));
        memberNames(root);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean isBo = ((TextView) row.findViewById(R.id.tv_title)).getText().toString().startsWith("Bo");
            assertEquals(isBo ? View.GONE : View.VISIBLE, row.findViewById(R.id.ll_label).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.iv_label_arrow).getVisibility());
        }
        // no longer the owner: Leave, and no Delete or Duplicate
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_leave).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_duplicate).getVisibility());
    }

    /** A member leaves the conversation from its settings; it goes from their list. */
    @Test
    public void memberLeavesTheChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] made = launchPlan(client);
        String board = made[0], bo = made[1], cy = made[2];
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());

        OpenChatSetting.ChatSettingActivity settings = openSettings(client, "Launch plan");
        settings.getWindow().getDecorView().findViewById(R.id.btn_leave).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(bo);
        read.addParam("property", "boards");
        List<String> mine = new ArrayList<>();
        for (app.protocol.ResponseData d : client.send(read, null).getData().getList("boards")) {
            mine.add(d.getString("board_id"));
        }
        assertTrue("Bo's chats: " + mine, !mine.contains(board));
    }

    /** Archive in the settings archives the chat for the user (ARCHIVE_BOARD), not a board tag. */
    @Test
    public void archiveButtonArchivesTheChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        String board = TimelineTabTest.createChat(client, "Launch plan");

        OpenChatSetting.ChatSettingActivity settings = openSettings(client, "Launch plan");
        TextView archive = settings.getWindow().getDecorView().findViewById(R.id.btn_archive);
        archive.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.archive_question),
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        assertEquals(settings.getString(R.string.unarchive), archive.getText().toString());

        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(client.getUserId());
        read.addParam("property", "boards");
        Boolean archived = null;
        for (app.protocol.ResponseData d : client.send(read, null).getData().getList("boards")) {
            if (board.equals(d.getString("board_id"))) archived = d.getBoolean("is_archived");
        }
        assertEquals(Boolean.TRUE, archived);
    }

    /** Change status > Closed saves the chat's status; the settings read Closed, also when opened again. */
    @Test
    public void changeStatusToClosedSticks() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        TimelineTabTest.createChat(client, "Launch plan");

        OpenChatSetting.ChatSettingActivity settings = openSettings(client, "Launch plan");
        TextView status = settings.findViewById(R.id.status);
        assertEquals("Open", status.getText().toString());
        View change = settings.findViewById(R.id.status_anchor);
        long t = android.os.SystemClock.uptimeMillis();
        change.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        change.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5f, 5f, 0));
        ShadowLooper.idleMainLooper();
        ListView items = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int closed = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if ("Closed".equals(String.valueOf(items.getAdapter().getItem(i)))) closed = i;
        }
        items.performItemClick(null, closed, items.getAdapter().getItemId(closed));
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(settings, "e2-status-closed.png");
        assertEquals("Closed", status.getText().toString());

        settings = openSettings(client, "Launch plan");
        assertEquals("Closed", ((TextView) settings.findViewById(R.id.status)).getText().toString());
    }

    /** The owner deletes the chat from its settings; adds a contact who has no account yet. */
    @Test
    public void ownerAddsAContactAndDeletesTheChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "eve@example.com", "pw-e", "Eve", "E").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        String board = TimelineTabTest.createChat(client, "Launch plan");
        client.send(new ApiRequest("CREATE_RELATION").addParam("email", "dan@example.com")
                .addParam("first_name", "Dan").addParam("last_name", "D"), null);
        // A colleague who is also a contact is listed once
        client.send(new ApiRequest("CREATE_RELATION").addParam("email", "eve@example.com"), null);

        OpenChatSetting.ChatSettingActivity settings = openSettings(client, "Launch plan");
        settings.findViewById(R.id.add_member_fab).performClick();
        ShadowLooper.idleMainLooper();
        ListView picker = findList(settings.getWindow().getDecorView());
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < picker.getAdapter().getCount(); i++) rows.add(picker.getAdapter().getItem(i));
        tests.start.LaunchApp.screenshot(settings, "e2-member-picker.png");
        assertEquals(Arrays.asList("Dan D", "Eve E"), rows);
        picker.setItemChecked(0, true);
        ((android.view.ViewGroup) picker.getParent()).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(board);
        read.addParam("property", "users");
        List<String> emails = new ArrayList<>();
        for (app.protocol.ResponseData d : client.send(read, null).getData().getList("users")) emails.add(d.getString("email"));
        assertTrue("members: " + emails, emails.contains("dan@example.com"));
        // the invitee's row reads her name; the badge counts the members shown
        List<String> shown = memberNames(settings.getWindow().getDecorView());
        assertTrue("members: " + shown, shown.contains("Dan D"));
        assertEquals(String.valueOf(shown.size()), ((TextView) settings.findViewById(R.id.count_badge)).getText().toString());
        tests.start.LaunchApp.screenshot(settings, "e2-settings-members.png");

        View delete = settings.findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_duplicate).getVisibility());
        delete.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, app.api.LocalService.getInstance().readProperty(board, "", "name"));
    }

    /** A member's row opens their profile, which lists the chat shared with them by its own name. */
    @Test
    public void memberRowOpensProfileListingTheSharedChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        String board = TimelineTabTest.createChat(client, "Launch plan");
        TimelineTabTest.createChat(client, "Tia's notes");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", Arrays.asList(bo, cy));
        assertTrue(client.send(invite, null).isSuccess());

        OpenChatSetting.ChatSettingActivity settings = openSettings(client, "Launch plan");
        RecyclerView members = settings.findViewById(R.id.members_list);
        memberNames(settings.getWindow().getDecorView());
        View boRow = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            if (((TextView) members.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().startsWith("Bo")) boRow = members.getChildAt(i);
        }
        boRow.performClick();
        Intent profileIntent = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(com.belrazo.mepsdk.profile.ProfileDetailsActivity.class.getName(), profileIntent.getComponent().getClassName());
        android.app.Activity profile = Robolectric.buildActivity(com.belrazo.mepsdk.profile.ProfileDetailsActivity.class, profileIntent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView shared = profile.findViewById(R.id.shared_binders_list);
        shared.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        shared.layout(0, 0, 1080, 1920);
        assertEquals(1, shared.getChildCount());
        assertEquals("Launch plan", ((TextView) shared.getChildAt(0)).getText().toString());
    }

    /** Closing one chat's settings leaves the shared chat model of another chat's settings still open. */
    @Test
    public void closingOneChatsSettingsKeepsTheOtherChatsModel() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        TimelineTabTest.createChat(client, "Launch plan");
        TimelineTabTest.createChat(client, "Budget");
        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        TimelineTabTest.row(main, "Launch plan").performLongClick();
        ShadowLooper.idleMainLooper();
        ActivityController<OpenChatSetting.ChatSettingActivity> first =
                Robolectric.buildActivity(OpenChatSetting.ChatSettingActivity.class,
                        Shadows.shadowOf(main).getNextStartedActivity()).setup();
        TimelineTabTest.row(main, "Budget").performLongClick();
        ShadowLooper.idleMainLooper();
        OpenChatSetting.ChatSettingActivity second = Robolectric.buildActivity(OpenChatSetting.ChatSettingActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        first.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        ChatViewModel model = new ViewModelProvider(second).get(ChatViewModel.class);
        assertTrue("role " + model.getRole(), model.getRole() != -1);
    }

    /** Tia's chat "Launch plan" with Bo and Cy, Tia signed in: {board, Bo's id, Cy's id}. */
    static String[] launchPlan(ApiClient client) {
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        String board = TimelineTabTest.createChat(client, "Launch plan");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", Arrays.asList(bo, cy));
        assertTrue(client.send(invite, null).isSuccess());
        return new String[]{board, bo, cy};
    }
}

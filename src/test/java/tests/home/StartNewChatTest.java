package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import contacts.ContactListFragment;
import parcel.ParcelUtils;
import tests.start.LaunchApp;

/** From the Chats tab's new-chat button, a group chat named as typed is made with the contact ticked, and opens. */
@RunWith(RobolectricTestRunner.class)
public class StartNewChatTest {

    @Test
    public void newGroupChatHasItsSubjectAndTheTickedContact() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "Lind").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        String bo = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ada@example.com", "pw-a", "Ada", "Moss").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ada@example.com", "pw-a").isSuccess());
        ApiRequest relation = new ApiRequest("CREATE_RELATION");
        relation.addParam("email", "bo@example.com");
        relation.addParam("first_name", "Bo");
        relation.addParam("last_name", "Lind");
        assertTrue(client.send(relation, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.fab).performClick();
        Intent newChat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CreateChatActivity.class.getName(), newChat.getComponent().getClassName());

        CreateChatActivity screen = Robolectric.buildActivity(CreateChatActivity.class, newChat).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_create_project).performClick();
        ShadowLooper.idleMainLooper();
        Fragment top = screen.getSupportFragmentManager().findFragmentById(R.id.dj);
        assertTrue("group page: " + top, top instanceof ContactListFragment);
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        // the page reads its own title once (not the app's name beside it), the field says what it takes
        assertEquals(java.util.Arrays.asList(screen.getString(R.string.Vh), screen.getString(R.string.m5)), shownTexts(screen.findViewById(R.id.yx)));
        assertEquals("Group chat name", ((EditText) top.getView().findViewById(R.id.d6_chat_subject)).getHint().toString());

        ((EditText) top.getView().findViewById(R.id.d6_chat_subject)).setText("  Q3 plan ");
        ListView people = top.getView().findViewById(R.id.d6_chat_members);
        assertEquals(1, people.getCount());
        people.performItemClick(null, 0, 0);
        Button done = screen.findViewById(R.id.I3);
        assertNotNull(done);
        assertTrue(done.isEnabled());
        done.performClick();
        ShadowLooper.idleMainLooper();

        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull("the new chat opens", opened);
        assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
        UserBinderVO vo = ParcelUtils.unwrap(opened.getBundleExtra(ActivityNavigator.EXTRA_ARGS).getParcelable(UserBinderVO.NAME));
        String boardId = vo.toUserBinder().getBoardId();
        assertEquals("Q3 plan", client.getStringProperty(boardId, "", "name"));
        assertTrue(client.getStringListProperty(boardId, "", "users").contains(bo));
        assertTrue(screen.isFinishing());
    }

    private static java.util.List<String> shownTexts(android.view.View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (v instanceof android.widget.TextView && v.isShown() && ((android.widget.TextView) v).length() > 0) {
            out.add(((android.widget.TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(shownTexts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The board id of the chat a tap on the start page's row of that name opens; shown, the chat reads their first name. */
    public static String tapContact(Intent newChat, String name, boolean show) throws Exception {
        CreateChatActivity screen = Robolectric.buildActivity(CreateChatActivity.class, newChat).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment start = screen.getSupportFragmentManager().findFragmentById(R.id.dj);
        ListView people = (ListView) start.getChildFragmentManager().findFragmentById(R.id.fl_select_contact_container).getView();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < people.getCount(); i++) names.add(String.valueOf(people.getItemAtPosition(i)));
        assertTrue(name + " in " + names, names.contains(name));
        people.performItemClick(null, names.indexOf(name), 0);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the chat opens", opened);
        if (show) {
            android.app.Activity chat = Robolectric.buildActivity(OpenChat.ChatActivity.class, opened).setup().get();
            ShadowLooper.idleMainLooper();
            LaunchApp.screenshot(chat, "d3-direct-chat.png");
            assertEquals(name.split(" ")[0], String.valueOf(chat.getTitle()));
        }
        UserBinderVO vo = ParcelUtils.unwrap(opened.getBundleExtra(ActivityNavigator.EXTRA_ARGS).getParcelable(UserBinderVO.NAME));
        return vo.toUserBinder().getBoardId();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void tappingAContactOpensOneDirectChatWithThemNotAGroupTheyAreIn() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "Lind").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        String bo = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ada@example.com", "pw-a", "Ada", "Moss").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ada@example.com", "pw-a").isSuccess());
        ApiRequest relation = new ApiRequest("CREATE_RELATION");
        relation.addParam("email", "bo@example.com");
        relation.addParam("first_name", "Bo");
        relation.addParam("last_name", "Lind");
        assertTrue(client.send(relation, null).isSuccess());
        // a group Bo is in, with a pending third member: not a direct chat with Bo
        String group = TimelineTabTest.createChat(client, "Team");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(group);
        invite.addParam("user_ids", java.util.Collections.singletonList(bo));
        invite.addParam("emails", java.util.Collections.singletonList("cy@example.com"));
        assertTrue(client.send(invite, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.fab).performClick();
        Intent newChat = Shadows.shadowOf(main).getNextStartedActivity();

        String direct = tapContact(newChat, "Bo Lind", true);
        assertTrue(!group.equals(direct));
        java.util.List<String> members = client.getStringListProperty(direct, "", "users");
        assertEquals(2, members.size());
        assertTrue(members.contains(bo));
        assertEquals("the same chat again", direct, tapContact(newChat, "Bo Lind", false));

        // Chats' filter: Group lists the group, not the direct chat; Direct lists only the direct chat
        assertEquals(java.util.Collections.singletonList("Team"), filtered(main, "Filter", R.id.filter_group));
        assertEquals(java.util.Collections.singletonList("Bo"), filtered(main, "Filter (1)", R.id.filter_group, R.id.filter_direct));
        LaunchApp.screenshot(main, "d3-filter-direct.png");
    }

    /** Chat on a contact's profile opens the one direct chat with them, each time, the one the new-chat page opens too. */
    @Test
    public void chatOnAProfileOpensTheOneDirectChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "Lind").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ada@example.com", "pw-a", "Ada", "Moss").isSuccess());
        assertTrue(client.send(new ApiRequest("CREATE_RELATION").addParam("email", "bo@example.com"), null).isSuccess());
        tests.actions.ConversationScreens.groupChat(client, "Team", bo);

        String direct = profileChat("Bo Lind");
        java.util.List<String> members = client.getStringListProperty(direct, "", "users");
        assertEquals(2, members.size());
        assertTrue(members.contains(bo));
        assertEquals("", client.getStringProperty(direct, "", "name"));
        assertEquals("the same chat again", direct, profileChat("Bo Lind"));
        MainActivity main = (MainActivity) LaunchApp.launch();
        main.findViewById(R.id.fab).performClick();
        assertEquals(direct, tapContact(Shadows.shadowOf(main).getNextStartedActivity(), "Bo Lind", false));
    }

    /** The board id of the chat the Chat button opens on the profile of the Team chat's member of that name. */
    private static String profileChat(String name) throws Exception {
        android.app.Activity profile = tests.profile.StatusFromMyDetailsTest.openMemberProfile("Team", name);
        profile.findViewById(R.id.profile_call).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the chat opens", opened);
        UserBinderVO vo = ParcelUtils.unwrap(opened.getBundleExtra(ActivityNavigator.EXTRA_ARGS).getParcelable(UserBinderVO.NAME));
        return vo.toUserBinder().getBoardId();
    }

    /** Chats, its filter button (read as given), the options tapped, Apply: the titles the tab then lists. */
    private static java.util.List<String> filtered(MainActivity main, String button, int... options) {
        TimelineTabTest.rows(main);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_timeline);
        TimelineTabTest.withText(tab.getView(), button).performClick();
        Intent filter = Shadows.shadowOf(main).getNextStartedActivity();
        android.app.Activity screen = Robolectric.buildActivity(chatsearch.FilterActivity.class, filter).setup().get();
        for (int option : options) screen.findViewById(option).performClick();
        screen.findViewById(R.id.btn_apply).performClick();
        Shadows.shadowOf(main).receiveResult(filter, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (com.belrazo.mepsdk.timeline.ChatItemView row : TimelineTabTest.rows(main)) titles.add(TimelineTabTest.title(row));
        return titles;
    }

    @Test
    public void inviteAClientFromTheNewChatScreenThenStartAGroupWithThem() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ada@example.com", "pw-a", "Ada", "Moss").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ada@example.com", "pw-a").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.fab).performClick();
        CreateChatActivity newChat = Robolectric.buildActivity(CreateChatActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        newChat.findViewById(R.id.d6_invite_client).performClick();
        Intent inviteIntent = Shadows.shadowOf(newChat).getNextStartedActivity();
        assertEquals(com.belrazo.mepsdk.provision.SendInvitationActivity.class.getName(), inviteIntent.getComponent().getClassName());

        com.belrazo.mepsdk.provision.SendInvitationActivity invite =
                Robolectric.buildActivity(com.belrazo.mepsdk.provision.SendInvitationActivity.class, inviteIntent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) invite.findViewById(R.id.d6_invite_name)).setText("Cy Park");
        ((EditText) invite.findViewById(R.id.d6_invite_email)).setText("cy@example.com");
        ShadowLooper.idleMainLooper();
        android.view.View send = ((androidx.appcompat.widget.Toolbar) invite.findViewById(R.id.yx)).getMenu().findItem(R.id.jm)
                .getActionView().findViewById(R.id.btn_menu);
        assertTrue(send.isEnabled());
        send.performClick();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        String relationId = null;
        for (String id : client.getStringListProperty(client.getUserId(), "", "relations")) {
            if ("cy@example.com".equals(client.getStringProperty(client.getUserId(), id, "email"))) relationId = id;
        }
        com.belrazo.mepsdk.provision.SendInvitationViewModel form = new androidx.lifecycle.ViewModelProvider(invite)
                .get(com.belrazo.mepsdk.provision.SendInvitationViewModel.class);
        assertNotNull("Cy is a contact now: " + form.getSendState().get() + " " + form.getErrorCode() + " " + form.getEmail().get(), relationId);
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) asked).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent group = Shadows.shadowOf(invite).getNextStartedActivity();
        assertEquals(CreateChatActivity.class.getName(), group.getComponent().getClassName());
        java.util.ArrayList<app.contacts.ContactItem> invited = group.getParcelableArrayListExtra("extra_arg_invited_members");
        assertEquals(1, invited.size());
        assertEquals("cy@example.com", ((app.model.User) invited.get(0).getUser()).getEmail());
    }

    @Test
    public void chatWithAClientOpensTheirConversation() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ada@example.com", "pw-a", "Ada", "Moss").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ada@example.com", "pw-a").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.fab).performClick();
        CreateChatActivity newChat = Robolectric.buildActivity(CreateChatActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        newChat.findViewById(R.id.d6_social_channel).performClick();
        Intent form = Shadows.shadowOf(newChat).getNextStartedActivity();
        com.belrazo.mepsdk.social.CreateSocialChannelActivity social =
                Robolectric.buildActivity(com.belrazo.mepsdk.social.CreateSocialChannelActivity.class, form).setup().get();
        assertEquals("Chat with a client", String.valueOf(social.getSupportActionBar().getTitle()));
        ((EditText) social.findViewById(R.id.d6_social_name)).setText("Dee Ray");
        social.findViewById(R.id.d6_social_create).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("without an email nothing is made", !social.isFinishing());
        ((EditText) social.findViewById(R.id.d6_social_email)).setText("dee@example.com");
        social.findViewById(R.id.d6_social_create).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(social.isFinishing());
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the conversation opens", opened);
        UserBinderVO vo = ParcelUtils.unwrap(opened.getBundleExtra(ActivityNavigator.EXTRA_ARGS).getParcelable(UserBinderVO.NAME));
        assertEquals("Dee Ray", client.getStringProperty(vo.toUserBinder().getBoardId(), "", "name"));
    }
}

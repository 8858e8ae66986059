package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;

/**
 * Team details from the app's start: the notification of being added to a team opens the
 * team's profile with its name and members; a member opens their profile.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TeamProfileScreenTest {

    @Test
    public void teamEntryOpensTeamProfile() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String staff = client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", "Staff").addParam("type", 10), null)
                .getData().getString("id");
        assertTrue(client.send(new ApiRequest("GROUP_INVITE").addParam("team_id", staff).addParam("user_id", bob), null).isSuccess());
        assertTrue(client.send(new ApiRequest("GROUP_INVITE").addParam("team_id", staff).addParam("user_id", client.getUserId()), null).isSuccess());

        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());

        // Bob's notifications list the team he was added to; its row opens the team's profile
        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) tests.start.LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(IdRes.main_notifications).performClick();
        com.belrazo.binder.ui.common.MXStackActivity list = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        java.util.List<View> rows = tests.home.NotificationsListTest.rows(list);
        assertEquals(1, rows.size());
        assertEquals("Staff", ((TextView) rows.get(0).findViewById(IdRes.tv_action_item_title)).getText().toString());
        rows.get(0).performClick();
        Intent teamIntent = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(TeamProfileDetailsActivity.class.getName(), teamIntent.getComponent().getClassName());
        TeamProfileDetailsActivity screen = Robolectric.buildActivity(TeamProfileDetailsActivity.class, teamIntent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Staff", ((TextView) screen.findViewById(IdRes.team_name)).getText().toString());
        assertEquals("Members (2)", ((TextView) screen.findViewById(IdRes.members_title)).getText().toString());
        assertEquals("2 team members", ((TextView) screen.findViewById(IdRes.team_members_count)).getText().toString());
        // the member rows read the members' names (the viewer first), then the add row
        RecyclerView members = screen.findViewById(IdRes.members_list);
        tests.start.LaunchApp.screenshot(screen, "e2-team-detail.png");
        assertEquals("Bob B", ((TextView) members.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Ann A", ((TextView) members.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        // A member of the team opens that member's profile.
        members.getChildAt(0).performClick();
        Intent profile = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileDetailsActivity.class.getName(), profile.getComponent().getClassName());
    }

    /** The admin's "Add member" row of the team's profile adds a contact; the profile then lists them. */
    @Test
    public void addMemberRowAddsAContactToTheTeam() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        assertTrue(client.send(new ApiRequest("CREATE_RELATION").addParam("email", "cy@example.com"), null).isSuccess());
        String staff = client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", "Staff").addParam("type", 10), null)
                .getData().getString("id");
        assertTrue(client.send(new ApiRequest("GROUP_INVITE").addParam("team_id", staff).addParam("user_id", client.getUserId()), null).isSuccess());

        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) tests.start.LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(IdRes.main_notifications).performClick();
        com.belrazo.binder.ui.common.MXStackActivity list = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        tests.home.NotificationsListTest.rows(list).get(0).performClick();
        TeamProfileDetailsActivity screen = Robolectric.buildActivity(TeamProfileDetailsActivity.class,
                Shadows.shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView members = screen.findViewById(IdRes.members_list);
        members.getChildAt(members.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView contacts = (android.widget.ListView) screen.getSupportFragmentManager().findFragmentByTag("AddTeamMemberFragment").getView();
        assertEquals("Cy C", contacts.getAdapter().getItem(0));
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();

        tests.start.LaunchApp.screenshot(screen, "e2-team-added.png");
        assertEquals("Members (2)", ((TextView) screen.findViewById(IdRes.members_title)).getText().toString());
        members = screen.findViewById(IdRes.members_list);
        assertEquals("Cy C", ((TextView) members.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
    }
}

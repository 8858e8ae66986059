package parte2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.model.Team;
import app.protocol.ApiRequest;

/** E2.4 (team details): a team entry opens the team's profile with its name and its members' count. */
@RunWith(RobolectricTestRunner.class)
public class TeamProfileScreenTest {

    @Test
    public void teamEntryOpensTeamProfile() {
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

        TeamProfileDetailsActivity screen = Robolectric.buildActivity(TeamProfileDetailsActivity.class,
                TeamProfileDetailsActivity.createIntent(RuntimeEnvironment.getApplication(),
                        new Team(client.getOrgId(), staff), true)).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Staff", ((TextView) screen.findViewById(IdRes.team_name)).getText().toString());
        assertTrue(((TextView) screen.findViewById(IdRes.members_title)).getText().toString().contains("1"));
    }
}

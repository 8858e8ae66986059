package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.dashboard.YourTeamFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import parcel.ParcelUtils;
import tests.start.LaunchApp;

/**
 * Your team: the landing's Account button, then the account screen's team row, opens their team, the people of their
 * direct conversations; a tap opens the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class YourTeamTest {

    @Test
    public void teamRowListsThePeopleIChatWithDirectly() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "cleo@example.com", "pw-c", "Cleo", "C").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "ian@example.com", "pw-i", "Ian", "Irwin").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ian@example.com", "pw-i").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", ""); // a direct chat: no name of its own
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.putParam("emails", Arrays.asList("cleo@example.com"));
        assertTrue(client.send(invite, null).isSuccess());
        assertTrue(ServiceTestAccounts.signOut(client).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "cleo@example.com", "pw-c").isSuccess());
        // the org shows the team on the account screen, not on the dashboard; Ian is Cleo's contact
        LocalOrgConsole.setOrgTag(LocalService.getInstance(), client.getUserId(), "hide_team_in_dashboard", "1");
        ApiRequest relation = new ApiRequest("CREATE_RELATION");
        relation.addParam("email", "ian@example.com");
        assertTrue(client.send(relation, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        // the title bar's Account button opens the client's account screen
        main.findViewById(R.id.main_account).performClick();
        Intent account = Shadows.shadowOf(main).getNextStartedActivity();
        ProfileDetailsActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class, account).setup().get();
        ShadowLooper.idleMainLooper();
        // the account screen reads its own title, with back
        androidx.appcompat.widget.Toolbar bar = profile.findViewById(R.id.wb);
        assertEquals("Account", String.valueOf(bar.getTitle()));
        assertNotNull(bar.getNavigationIcon());
        View team = profile.findViewById(R.id.yb);
        assertTrue(team.isShown());
        assertEquals(profile.getString(R.string.Qw), String.valueOf(((TextView) team.findViewById(R.id.mxprofile_item_title)).getText()));
        team.performClick();
        Intent open = Shadows.shadowOf(profile).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(YourTeamFragment.class.getName(), open.getStringExtra(ActivityNavigator.EXTRA_FRAGMENT));
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = screen.findViewById(R.id.rv_chats);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.team_member_name);
            names.add(String.valueOf(name.getText()));
        }
        assertEquals(1, names.size());
        assertTrue("rows: " + names, names.get(0).startsWith("Ian"));

        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent chat = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        UserBinderVO vo = ParcelUtils.unwrap(chat.getBundleExtra(ActivityNavigator.EXTRA_ARGS)
                .getParcelable(UserBinderVO.NAME));
        assertEquals(board, vo.toUserBinder().getBoardId());
    }

    /** The team screen's search lists the member whose name holds the typed text, not the other. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void searchListsTheMatchingMember() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        List<String> people = new ArrayList<>();
        for (String name : new String[]{"Ian Irwin", "Joy Jones"}) {
            String[] n = name.split(" ");
            String email = n[0].toLowerCase() + "@example.com";
            people.add(ServiceTestAccounts.signUp(client, email, "pw", n[0], n[1]).getData().getString("user_id"));
        }
        assertTrue(ServiceTestAccounts.signUp(client, "cleo@example.com", "pw-c", "Cleo", "C").isSuccess());
        for (String person : people) {
            String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", ""), null).getData().getString("board_id");
            ApiRequest invite = new ApiRequest("BOARD_INVITE");
            invite.setBinderId(board);
            invite.addParam("user_ids", Arrays.asList(person));
            assertTrue(client.send(invite, null).isSuccess());
        }
        LocalOrgConsole.setOrgTag(LocalService.getInstance(), client.getUserId(), "hide_team_in_dashboard", "1");

        MainActivity main = (MainActivity) LaunchApp.launch();
        main.findViewById(R.id.main_account).performClick();
        ProfileDetailsActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        profile.findViewById(R.id.yb).performClick();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, Shadows.shadowOf(profile).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        android.view.MenuItem search = ((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("joy", false);
        ShadowLooper.idleMainLooper();
        tests.actions.ConversationScreens.layout(screen);
        LaunchApp.screenshot(screen, "d2-team-search.png");
        assertNotNull(tests.actions.ConversationScreens.find(screen.getWindow().getDecorView(), "Joy Jones"));
        assertEquals(null, tests.actions.ConversationScreens.find(screen.getWindow().getDecorView(), "Ian Irwin"));
    }
}

package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.invitation.InviteActivity;

import app.api.ApiClient;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import app.config.IdRes;
import app.contacts.ContactItem;
import app.meet.ServiceTestAccounts;
import app.model.BinderUpdate;
import app.protocol.ApiRequest;

/**
 * Client groups from the app's start: the admin opens a client group from a client's
 * profile (a chat's member row), taps Edit on its clients, invites a person through the picker and
 * saves; the person is then in the group, on the service and on the screen; the person's menu
 * makes them a manager.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ClientGroupAddMembersTest {

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 2000);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T b = find(((ViewGroup) v).getChildAt(i), type);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static List<TextView> texts(View v, int id, List<TextView> out) {
        if (v.getId() == id && v instanceof TextView && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), id, out);
        }
        return out;
    }

    @Test
    public void adminAddsAPersonThroughThePickerAndMakesThemManager() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LocalOrgConsole.makeServiceAccount(LocalService.getInstance(), bob);
        String acme = client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", "Acme clients").addParam("type", 20), null)
                .getData().getString("id");
        assertTrue(client.send(new ApiRequest("GROUP_INVITE").addParam("team_id", acme).addParam("user_id", bob), null).isSuccess());
        String board = tests.home.TimelineTabTest.createChat(client, "Onboarding");
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("board_id", board).addParam("user_ids", List.of(bob)), null).isSuccess());

        // the chat's settings, Bob's row, his profile's Acme row: the group's own screen
        com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity settings = ChatSettingsFromTimelineTest.openSettings(client, "Onboarding");
        RecyclerView members = settings.findViewById(IdRes.members_list);
        for (int i = 0; i < members.getChildCount(); i++) {
            if (((TextView) members.getChildAt(i).findViewById(IdRes.tv_title)).getText().toString().startsWith("Bob")) members.getChildAt(i).performClick();
        }
        Activity activity = Robolectric.buildActivity(com.belrazo.mepsdk.profile.ProfileDetailsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        layout(root);
        ((RecyclerView) activity.findViewById(IdRes.client_groups_list)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        layout(root);
        assertEquals("Acme clients", ((TextView) activity.findViewById(IdRes.tv_group_title)).getText().toString());

        // The clients' header has the Edit button (Ann is the org's admin): it opens the editor.
        androidx.fragment.app.Fragment group = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.clientgroup.ClientGroupFragment).findFirst().get();
        group.requireView().findViewById(IdRes.button_edit_groups).performClick();
        ShadowLooper.idleMainLooper();
        layout(root);
        activity.findViewById(IdRes.button_add_member).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(InviteActivity.class.getName(), picker.getComponent().getClassName());

        ArrayList<ContactItem<?>> picked = new ArrayList<>();
        picked.add(ContactItem.wrap(new BinderUpdate(client.getOrgId(), cy)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("contacts", picked));
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        layout(root);
        View save = find(root, MenuButton.class).findViewById(IdRes.btn_menu);
        assertTrue(save.isEnabled());
        save.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(bob, cy), LocalService.getInstance().readProperty(client.getOrgId(), acme, "members"));
        TextView cyRow = null;
        layout(group.requireView());
        for (TextView t : texts(group.requireView(), IdRes.tv_title, new ArrayList<>())) if (t.getText().toString().equals("Cy C")) cyRow = t;
        tests.start.LaunchApp.screenshot(activity, "e2-client-group-added.png");

        // Cy's row menu: Change member role moves Cy from the clients to the managers
        View row = cyRow;
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView items = find(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
        int role = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (activity.getString(app.config.R.string.change_member_role).equals(String.valueOf(items.getAdapter().getItem(i)))) role = i;
        }
        items.performItemClick(null, role, items.getAdapter().getItemId(role));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(cy), LocalService.getInstance().readProperty(client.getOrgId(), acme, "managers"));
    }
}

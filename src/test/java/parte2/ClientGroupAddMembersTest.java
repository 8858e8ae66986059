package parte2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.invitation.InviteActivity;

import app.api.ApiClient;
import app.clientgroup.ClientGroupFragment;
import app.config.IdRes;
import app.contacts.ContactItem;
import app.meet.ServiceTestAccounts;
import app.model.BinderUpdate;
import app.model.Team;
import app.protocol.ApiRequest;
import parcel.ParcelUtils;

/**
 * E2.3 (client groups): the admin opens a client group, taps Edit on its clients, invites a person
 * through the picker and saves; the person is then in the group, on the service and on the screen.
 */
@RunWith(RobolectricTestRunner.class)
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

    private static List<String> texts(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), id, out);
        }
        return out;
    }

    @Test
    public void adminAddsAClientThroughThePicker() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String acme = client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", "Acme clients").addParam("type", 20), null)
                .getData().getString("id");

        Bundle args = new Bundle();
        args.putParcelable("UserTeamVO", ParcelUtils.wrap(UserTeamVO.from(new Team(client.getOrgId(), acme))));
        Intent intent = ActivityNavigator.buildIntent(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                ClientGroupFragment.class.getName(), args, null);
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        layout(root);
        assertEquals(List.of(), texts(root, IdRes.tv_title, new ArrayList<>()));

        // The clients' header has the Edit button (Ann is the org's admin): it opens the editor.
        activity.findViewById(IdRes.button_edit_groups).performClick();
        ShadowLooper.idleMainLooper();
        layout(root);
        activity.findViewById(IdRes.button_add_member).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(InviteActivity.class.getName(), picker.getComponent().getClassName());

        ArrayList<ContactItem<?>> picked = new ArrayList<>();
        picked.add(ContactItem.wrap(new BinderUpdate(client.getOrgId(), bob)));
        Intent data = new Intent().putParcelableArrayListExtra("contacts", picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        layout(root);
        View save = find(root, MenuButton.class).findViewById(IdRes.btn_menu);
        assertTrue(save.isEnabled());
        save.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(bob), app.api.LocalService.getInstance().readProperty(client.getOrgId(), acme, "members"));
        layout(root);
        assertEquals(List.of("Bob B"), texts(root, IdRes.tv_title, new ArrayList<>()));
    }

    /** A client the admin makes a manager leaves the group's clients and joins its managers. */
    @Test
    public void memberMadeManagerMovesToTheManagers() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String acme = client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", "Acme clients").addParam("type", 20), null)
                .getData().getString("id");
        app.clientgroup.ClientGroupViewModel vm = new app.clientgroup.ClientGroupViewModel();
        vm.loadTeam(new Team(client.getOrgId(), acme));
        vm.saveMembers(List.of(new BinderUpdate(client.getOrgId(), bob)));
        ShadowLooper.idleMainLooper();
        assertEquals(1, vm.getMembers().size());

        vm.changeMemberRole(vm.getMembers().get(0));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(bob), app.api.LocalService.getInstance().readProperty(client.getOrgId(), acme, "managers"));
        assertTrue(vm.getMembers().isEmpty());
        assertEquals(bob, vm.getManagers().get(0).getUserId());
    }
}

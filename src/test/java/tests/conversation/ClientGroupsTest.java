package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.clientgroup.ClientGroupViewModel;
import app.clientgroup.GroupAssignmentViewModel;
import app.data.Resource;
import app.meet.ServiceTestAccounts;
import app.model.BinderUpdate;
import app.model.Team;
import app.protocol.ApiRequest;

/**
 * Client groups: the org admin sees the org's client groups (not its other teams), puts a
 * client in one, then moves the client to another; the groups' members follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientGroupsTest {

    private static String team(ApiClient client, String name, int type) {
        return client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", name).addParam("type", type), null)
                .getData().getString("id");
    }

    private static List<?> members(ApiClient client, String teamId) {
        return (List<?>) app.api.LocalService.getInstance().readProperty(client.getOrgId(), teamId, "members");
    }

    private static Team named(GroupAssignmentViewModel vm, String name) {
        for (Team t : vm.getClientGroups()) {
            if (name.equals(t.getName())) return t;
        }
        throw new AssertionError(name);
    }

    @Test
    public void adminMovesAClientBetweenClientGroups() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String acme = team(client, "Acme clients", 20);
        team(client, "Staff", 10);
        String beta = team(client, "Beta clients", 20);

        GroupAssignmentViewModel vm = new GroupAssignmentViewModel();
        vm.setCurrentUser(new BinderUpdate(client.getOrgId(), bob));
        vm.loadClientGroups();
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (Team t : vm.getClientGroups()) names.add(t.getName());
        assertEquals(List.of("Acme clients", "Beta clients"), names);
        assertTrue(vm.getAssignedTeamIds().isEmpty());

        vm.updateClientGroupsToUser(Collections.singletonList(named(vm, "Acme clients")));
        ShadowLooper.idleMainLooper();
        assertEquals(Resource.Status.COMPLETED, vm.getUpdateStatus().getValue().getStatus());
        assertEquals(List.of(bob), members(client, acme));

        vm.loadClientGroups();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(acme), vm.getAssignedTeamIds());
        vm.updateClientGroupsToUser(Collections.singletonList(named(vm, "Beta clients")));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(bob), members(client, beta));
        assertTrue(members(client, acme).isEmpty());
    }

    @Test
    public void aRefusedRemovalKeepsTheClientInTheGroup() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        team(client, "Acme clients", 20);
        GroupAssignmentViewModel vm = new GroupAssignmentViewModel();
        vm.setCurrentUser(new BinderUpdate(client.getOrgId(), bob));
        vm.loadClientGroups();
        ShadowLooper.idleMainLooper();
        vm.updateClientGroupsToUser(Collections.singletonList(named(vm, "Acme clients")));
        ShadowLooper.idleMainLooper();
        ClientGroupViewModel group = new ClientGroupViewModel();
        group.loadTeam(named(vm, "Acme clients"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, group.getClientMembers().size());

        // Bob, no admin, is refused; he stays in the group and on its list
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        group.deleteMember(group.getClientMembers().get(0));
        ShadowLooper.idleMainLooper();
        assertEquals(Resource.Status.FAILED, group.getRemoveMembersStatus().getValue().getStatus());
        assertEquals(1, group.getClientMembers().size());
    }
}

package parte2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.ui.vo.BinderObjectVO;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.Room;
import app.model.User;
import app.protocol.ApiRequest;
import app.util.UserNameUtil;
import chooser.reassign.ReassignMemberViewModel;

/**
 * E2.5 (reassign a member): the chooser lists the conversation's members, by name, for the owner
 * to hand a member's work to.
 */
@RunWith(RobolectricTestRunner.class)
public class ReassignMembersTest {

    @Test
    public void chooserListsTheConversationMembersByName() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "zoe@example.com", "pw-z", "Zoe", "Z").isSuccess());
        String zoe = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Deal"), null).getData().getString("board_id");
        List<String> ids = new ArrayList<>();
        ids.add(zoe);
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("board_id", board).addParam("user_ids", ids), null).isSuccess());

        BinderObjectVO vo = new BinderObjectVO();
        vo.setObjectId(board);
        Room room = vo.toBinderObject();
        ReassignMemberViewModel vm = new ReassignMemberViewModel();
        vm.initialize(room);
        for (int i = 0; i < 20 && vm.getMembersLiveData().getValue() == null; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);

        List<String> names = new ArrayList<>();
        for (User u : vm.getMembersLiveData().getValue()) names.add(UserNameUtil.getPlainName(u));
        assertEquals(List.of("Ann A", "Zoe Z"), names);
        vm.release();
    }
}

package partg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import app.api.LocalCapHandlers;
import app.api.LocalService;
import app.meet.ServiceTestAccounts;
import app.meet.UserCapRepository;
import app.protocol.ApiRequest;
import limit.BoardLimitChecker;

/** The plan's user_boards_max blocks a new flow conversation once the user owns that many. */
@RunWith(RobolectricTestRunner.class)
public class BoardLimitTest {

    @Test
    public void limitCountsOwnedConversations() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "lim@example.com", "pw", "Lim", "L").isSuccess());
        Map<String, Object> plan = new HashMap<>();
        plan.put("user_boards_max", 2L);
        LocalCapHandlers.setPlan(LocalService.getInstance(), client.getUserId(), plan);
        UserCapRepository.getInstance().refreshSettings(null);

        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "First");
        assertTrue(client.send(create, null).isSuccess());
        assertFalse(BoardLimitChecker.isLimitReached());

        create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Second");
        assertTrue(client.send(create, null).isSuccess());
        assertTrue(BoardLimitChecker.isLimitReached());
    }
}

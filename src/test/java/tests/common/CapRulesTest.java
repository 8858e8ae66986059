package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.api.LocalCapHandlers;
import app.api.LocalService;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserCapRepository;
import app.util.UserCapUtil;
import event.BusEvent;

/** Plan limits, as the service sets them for the signed-in user, decide what UserCapUtil lets through. */
@RunWith(RobolectricTestRunner.class)
public class CapRulesTest {
    private final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onEvent(BusEvent event) {
        events.add(event.getType());
    }

    @Before
    public void setUp() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "cap@example.com", "pw", "Cap", "User").isSuccess());
        Map<String, Object> plan = new HashMap<>();
        plan.put("board_users_max", 10L);
        plan.put("client_max_body_size", 100L);
        plan.put("user_cloud_max", 1000L);
        plan.put("client_allowed_file_types", Arrays.asList(".pdf", ".doc"));
        LocalCapHandlers.setPlan(LocalService.getInstance(), client.getUserId(), plan);
        final boolean[] loaded = {false};
        UserCapRepository.getInstance().refreshSettings(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                loaded[0] = true;
            }
        });
        assertTrue(loaded[0]);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void boardMembersAreCheckedAgainstThePlan() {
        assertEquals(10, UserCapUtil.getBoardUsersMax());
        assertFalse(UserCapUtil.checkBoardUsersNumLimit(RuntimeEnvironment.getApplication(), 10, 0));
        assertFalse(UserCapUtil.exceedsBoardUsersLimit(9));
        assertTrue(UserCapUtil.exceedsBoardUsersLimit(10));
    }

    @Test
    public void theBodySizeLimitComesBeforeTheCloudLimit() {
        assertFalse(UserCapUtil.checkBodySizeLimit(100));
        assertTrue(UserCapUtil.checkBodySizeLimit(101));
        assertEquals(Arrays.asList(190), events);
        assertFalse(UserCapUtil.checkBodySizeLimit(0));
    }

    @Test
    public void onlyThePlansFileTypesAreAllowed() {
        assertTrue(UserCapUtil.isFileTypeAllowed("PDF"));
        assertTrue(UserCapUtil.isFileTypeAllowed(".doc"));
        assertFalse(UserCapUtil.isFileTypeAllowed("exe"));
        assertFalse(UserCapUtil.areFileTypesAllowed(Arrays.asList("pdf", "exe")));
        assertEquals("pdf, doc", UserCapUtil.getAllowedFileTypesText());
    }
}

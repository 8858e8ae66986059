package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.api.ApiClient;
import app.model.UserBinder;

/**
 * The app's conversation list (UserBinderInteractorImpl, handed out by BinderService) subscribes to
 * the user's timeline; a conversation created through it is pushed to the list and reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListPushTest {
    private ApiClient client;

    @Before
    public void setUp() {
        client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
    }

    @Test
    public void createdConversationIsPushedToTheTimelineAndDuplicated() {
        UserBinderInteractorImpl conversations = BinderService.getInstance().makeUserBindersInteractor();
        final List<UserBinder> added = new ArrayList<>();
        final List<UserBinder> updated = new ArrayList<>();
        conversations.setBinderListener(new BoardService.ListListener() {
            @Override
            public void onAdded(List<UserBinder> binders) {
                added.addAll(binders);
            }

            @Override
            public void onChanged(List<UserBinder> binders) {
                updated.addAll(binders);
            }
        });
        final List<UserBinder> initial = new ArrayList<>();
        conversations.subscribe3(false, false, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> binders) {
                initial.addAll(binders);
            }
        });
        assertTrue("nobody has conversations on a new service", initial.isEmpty());

        final UserBinder[] created = new UserBinder[1];
        conversations.createBinder3("Trip to Lisbon", false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                created[0] = binder;
            }
        });
        assertNotNull(created[0]);
        assertEquals(1, added.size());
        assertEquals("Trip to Lisbon", added.get(0).getName());
        assertEquals(created[0].getId(), added.get(0).getId());

        assertTrue("the default notification level is applied and pushed as an update", !updated.isEmpty());
        assertTrue(created[0].hasPushNotificationLevel());

        // renameBinder sends DUPLICATE_BOARD: a copy under the new name joins the list
        final UserBinder[] copy = new UserBinder[1];
        conversations.renameBinder(created[0], "Lisbon (copy)", new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                copy[0] = binder;
            }
        });
        assertEquals(2, added.size());
        assertEquals("Lisbon (copy)", added.get(1).getName());
        assertEquals("Trip to Lisbon", created[0].getName());
    }
}

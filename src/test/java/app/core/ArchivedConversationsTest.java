package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.meet.BinderService;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserBinderInteractorImpl;
import app.model.UserBinder;

/**
 * AppContext's archived conversations hold only archived ones: archiving a conversation through
 * the app's interactor pushes it into that list, while the list of all conversations has it.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchivedConversationsTest {

    @Test
    public void archivingPushesTheConversationIntoTheArchivedList() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());

        UserBinderManager archived = new UserBinderManager(true);
        final List<UserBinder> loaded = new ArrayList<>();
        final List<UserBinder> added = new ArrayList<>();
        archived.addListener(new BinderCollectionListener<UserBinder>() {
            @Override
            public void onLoaded(Collection<UserBinder> items) {
                loaded.addAll(items);
            }

            @Override
            public void onAdded(Collection<UserBinder> items) {
                added.addAll(items);
            }
        });

        UserBinderInteractorImpl conversations = BinderService.getInstance().makeUserBindersInteractor();
        final UserBinder[] created = new UserBinder[1];
        conversations.createBinder3("Quarterly plan", false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                created[0] = binder;
            }
        });
        assertNotNull(created[0]);
        assertTrue("a new conversation is not archived", loaded.isEmpty() && added.isEmpty());
        assertEquals(1, new UserBinderManager(false).getBinders().size());

        conversations.addMembers(Collections.singletonList(created[0].getBoardId()), true, null);

        assertEquals(1, added.size());
        assertEquals(created[0].getBoardId(), added.get(0).getBoardId());
        assertTrue(added.get(0).isArchived());
        assertNotNull(archived.findBinderById(created[0].getBoardId()));
    }
}

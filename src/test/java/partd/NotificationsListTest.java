package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.api.ApiClient;
import app.core.BinderCollectionListener;
import app.core.UserNotificationManager;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.UserNotification;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * D4: a to-do that names a member gives that member a "TASM" notification, with the author and
 * the board as its parameters; the member's list shows it, a new one arrives while the list is
 * open, dismissing removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsListTest {

    @Test
    public void assignedTodoReachesTheAssigneesList() {
        ApiClient client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "bob@example.com", "secret12", "Bob", "Ray");
        ServiceTestAccounts.signUp(client, "ann@example.com", "secret12", "Ann", "Lee");
        String bobId = ServiceTestAccounts.signIn(client, "bob@example.com", "secret12").getData().getString("user_id");
        ServiceTestAccounts.signOut(client);

        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "secret12").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Launch plan"), null)
                .getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setObjectId(boardId);
        invite.addParam("user_ids", Arrays.asList(bobId));
        assertTrue(client.send(invite, null).isSuccess());
        createTodo(client, boardId, "Book the venue", bobId);
        ServiceTestAccounts.signOut(client);

        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "secret12").isSuccess());
        UserNotificationManager manager = new UserNotificationManager(client);
        Recorder recorder = new Recorder();
        manager.addListener(recorder);

        assertEquals(1, recorder.loaded.size());
        UserNotification n = recorder.loaded.get(0);
        assertEquals("TASM", n.getType());
        assertEquals("Ann Lee", n.getParams().get(0));
        assertEquals("Launch plan", n.getParams().get(1));
        assertEquals(boardId, n.getBinderId());

        // Ann assigns another while Bob's list is open: it arrives as an addition.
        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signIn(client, "ann@example.com", "secret12");
        createTodo(client, boardId, "Order food", bobId);
        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signIn(client, "bob@example.com", "secret12");
        assertEquals(1, recorder.added.size());

        List<String> outcome = new ArrayList<>();
        manager.dismiss(n, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                outcome.add("ok");
            }

            @Override
            public void onError3(int errorCode, String message) {
                outcome.add("error " + errorCode);
            }
        });
        assertEquals(Arrays.asList("ok"), outcome);
        assertEquals(1, recorder.removed.size());
        assertEquals(1, manager.getNotifications().size());
        manager.release();
    }

    private static void createTodo(ApiClient client, String boardId, String name, String assignee) {
        ApiRequest todo = new ApiRequest("CREATE_TODO");
        todo.setObjectId(boardId);
        todo.addParam("name", name);
        todo.addParam("mentioned_user_ids", Arrays.asList(assignee));
        ApiResponse r = client.send(todo, null);
        assertTrue(r.getErrorMessage(), r.isSuccess());
    }

    static class Recorder implements BinderCollectionListener<UserNotification> {
        final List<UserNotification> loaded = new ArrayList<>();
        final List<UserNotification> added = new ArrayList<>();
        final List<UserNotification> removed = new ArrayList<>();

        @Override
        public void onNotificationsLoaded(Collection<UserNotification> objects) {
            loaded.addAll(objects);
        }

        @Override
        public void onNotificationsUpdated(Collection<UserNotification> objects) {
            added.addAll(objects);
        }

        @Override
        public void onNotificationsRemoved(Collection<UserNotification> objects) {
            removed.addAll(objects);
        }
    }
}

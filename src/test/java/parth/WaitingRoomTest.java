package parth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.ui.meet.LiveMeetingViewModel;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.data.Resource;
import app.meet.BinderInteractor;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.UserBinder;
import status.WaitingStatus;

/**
 * H6: Ann's meeting has a waiting room. Bob asks to join with its meeting key and waits; Ann's
 * live meeting sees him waiting and lets him in, and Bob's status reads approved.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitingRoomTest {

    private static <T> T await(AtomicReference<T> ref) {
        ShadowLooper.idleMainLooper();
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    @Test
    public void aGuestWaitsUntilTheHostLetsHimIn() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());

        long start = System.currentTimeMillis() + 3600_000L;
        AtomicReference<UserBinder> meet = new AtomicReference<>();
        new UserMeetsInteractor().createMeetBinder("Office hours", start, start + 1800_000L, "UTC", null, "",
                false, null, 0, false, false, true, null, null, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder b) {
                        meet.set(b);
                    }
                });
        UserBinder officeHours = await(meet);
        String meetKey = officeHours.getMeetSessionKey();
        String boardId = officeHours.getBoardId();
        assertEquals(9, meetKey.length());

        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        String bob = client.getUserId();
        AtomicReference<Boolean> asked = new AtomicReference<>();
        new BinderInteractor().changePassword(meetKey, "Bob B", "bob@example.com", new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                asked.set(true);
            }
        });
        await(asked);

        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LiveMeetingViewModel room = new LiveMeetingViewModel(new BinderInteractor(new Room(boardId)));
        room.subscribeRoomUsers();
        ShadowLooper.idleMainLooper();
        List<SessionParticipant> users = room.getWaitingRoomUsersLiveData().getValue();
        assertEquals(1, users.size());
        assertEquals(1, room.getPendingUsers().size());
        SessionParticipant guest = users.get(0);
        assertEquals(WaitingStatus.pending, guest.getWaitingUserStatus());

        room.approveWaitingRoomUsers2(new ArrayList<>(room.getPendingUsers()));
        ShadowLooper.idleMainLooper();
        assertEquals(Resource.Status.COMPLETED, room.getApproveResultLiveData().getValue().getStatus());
        assertEquals(WaitingStatus.approved, guest.getWaitingUserStatus());
        assertEquals(bob, guest.getId());
    }
}

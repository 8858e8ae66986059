package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.api.LocalService;
import app.join.JoinMeetingData;
import app.data.Resource;
import app.join.JoinViewModel;
import app.util.ViewModelFactory;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import status.WaitingStatus;

/** Bob waits on the waiting-room screen; it keeps waiting while pending and closes once the host blocks him. */
@RunWith(RobolectricTestRunner.class)
public class WaitingRoomScreenTest {

    @Test
    public void theScreenWaitsUntilTheHostDecides() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String ann = client.getUserId();
        long start = System.currentTimeMillis() + 3600_000L;
        AtomicReference<UserBinder> meet = new AtomicReference<>();
        new UserMeetsInteractor().createMeetBinder("Office hours", start, start + 1800_000L, "UTC", null, "",
                false, null, 0, false, false, true, null, null, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder b) {
                        meet.set(b);
                    }
                });
        ShadowLooper.idleMainLooper();
        UserBinder officeHours = meet.get();
        assertEquals(officeHours.getBoardId(), officeHours.getInnerBoardId());

        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        String bob = client.getUserId();
        JoinViewModel asking = ViewModelFactory.getOrCreate(RuntimeEnvironment.getApplication()).create(JoinViewModel.class);
        asking.createWaitingUser(officeHours.getMeetSessionKey(), "Bob B", "bob@example.com", null);
        ShadowLooper.idleMainLooper();
        assertEquals(Resource.Status.COMPLETED, asking.getJoinState().getValue().getStatus());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaitingRoomActivity.class);
        intent.putExtra("meet", officeHours);
        intent.putExtra("join_meeting_data", new JoinMeetingData(officeHours.getMeetSessionKey()));
        Activity screen = Robolectric.buildActivity(WaitingRoomActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());

        ApiRequest block = new ApiRequest("UPDATE_WAITING_USER");
        block.setBinderId(officeHours.getBoardId());
        block.putParam("waiting_user_status", WaitingStatus.blocked.getValue());
        block.putParam("waiting_users", Collections.singletonList(bob));
        assertTrue(LocalService.getInstance().execute(ann, block, null).isSuccess());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        AlertDialog blocked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(blocked);
        blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}

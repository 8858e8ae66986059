package tests.meetings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.contacts.ContactItem;
import app.links.JalviMexViewModel;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.SessionManager;
import app.model.User;
import manager.ManagerProvider;

/** The meet's participant count (the session-users limit rests on it): distinct people, the host included. */
@RunWith(RobolectricTestRunner.class)
public class MeetInviteeCountTest {

    @Test
    public void invitingSomeoneTwiceCountsThemOnce() {
        ServiceTestAccounts.freshService();
        JalviMexViewModel invitees = new JalviMexViewModel(RuntimeEnvironment.getApplication(),
                SessionManager.getInstance(), ManagerProvider.getInstance().getProfileInteractor());
        User bob = new User("bob", null);
        User cat = new User("cat", null);
        invitees.init(Collections.singletonList(bob), null);
        invitees.addMembers(Arrays.<ContactItem<?>>asList(ContactItem.fromEntity(new User("bob", null)), ContactItem.fromEntity(cat)));
        assertEquals(3, invitees.getMemberCount());

        invitees.removeContact(ContactItem.fromEntity(bob));
        AtomicReference<Map<String, Object>> users = new AtomicReference<>();
        invitees.loadMemberCount(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                users.set(result);
            }
        });
        assertEquals(2, users.get().size());
    }
}

package parth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.chat.ChatParams;
import app.contacts.ContactItem;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.model.User;
import app.model.UserBinder;
import app.protocol.ResponseData;
import calendar.MeetMemberPresenter;
import calendar.MeetMemberView;
import com.belrazo.binder.ui.meet.LiveMeetManager;

/**
 * H4: Ann calls Bob now from the member picker's presenter: a meet starts with her as host, Bob
 * is invited to it and it shows in his meets; picking two people is not a one-to-one call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallNowTest {

    static class View implements MeetMemberView {
        User shown;
        boolean limit;

        @Override public void hideLoading() { }
        @Override public void hideProgress() { }
        @Override public void showLimitError() { limit = true; }
        @Override public void showLoading() { }
        @Override public void showMember(User user) { shown = user; }
        @Override public void showMembers(List<ContactItem> contacts) { }
        @Override public void showPresence(List<ContactItem> contacts) { }
        @Override public void showProgress() { }
    }

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void callingOnePersonStartsAMeetAndInvitesThem() {
        ApiClient client = ServiceTestAccounts.freshService();
        ResponseData bob = ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").getData();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());

        MeetMemberPresenter presenter = new MeetMemberPresenter();
        View view = new View();
        presenter.attachView(view);
        User callee = new User(bob.getString("org_id"), bob.getString("user_id"));
        assertEquals(bob.getString("user_id"), callee.getUserId());
        List<ContactItem> picked = Collections.singletonList(ContactItem.from(callee));
        assertTrue(presenter.hasSelectedEntities(picked));
        List<ContactItem> two = new ArrayList<>(picked);
        two.add(ContactItem.from(new User(bob.getString("org_id"), "someone-else")));
        assertFalse(presenter.hasSelectedEntities(two));

        presenter.showInviteDialog("Ann+Bob", null, new ChatParams.ChatOptions(), picked);
        ShadowLooper.idleMainLooper();

        assertTrue(LiveMeetManager.isMeetInProgress());
        assertTrue(LiveMeetManager.getInstance().isHost());
        assertEquals(callee, view.shown);
        String key = LiveMeetManager.getInstance().getSessionKey();

        LiveMeetManager.getInstance().cleanup();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        AtomicReference<Collection<UserBinder>> meets = new AtomicReference<>();
        new UserMeetsInteractor().fetchBindersUpdatedSince(0, 0, null, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> binders) {
                meets.set(binders);
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(meets.get().stream().anyMatch(m -> key.equals(m.getMeetSessionKey())));
    }
}

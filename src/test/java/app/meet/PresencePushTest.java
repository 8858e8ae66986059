package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.api.ApiClient;
import app.api.LocalService;
import app.protocol.ApiRequest;

/** A contact's presence change is pushed to the presence manager's listeners while they listen. */
@RunWith(RobolectricTestRunner.class)
public class PresencePushTest {

    @Test
    public void contactsNewStatusReachesListeners() {
        LocalService service = LocalService.reset();
        ApiClient ann = new ApiClient(service), bob = new ApiClient(service);
        String bobId = ServiceTestAccounts.signUp(bob, "bob@example.com", "pw", "Bob", "B").getData().getString("user_id");
        ServiceTestAccounts.signUp(ann, "ann@example.com", "pw", "Ann", "A");
        assertTrue(ann.send(new ApiRequest("CREATE_CONVERSATION").addParam("emails", Arrays.asList("bob@example.com")), null).isSuccess());

        List<PresenceApi.PresenceStatus> seen = new ArrayList<>();
        PresenceApi.PresenceListener listener = new PresenceApi.PresenceListener() {
            @Override
            public void onPresenceUpdated(Collection<PresenceApi.PresenceStatus> statuses) {
                seen.addAll(statuses);
            }
        };
        PresenceManager annPresence = new PresenceManager(ann);
        annPresence.addListener(listener);
        ShadowLooper.idleMainLooper();
        seen.clear();

        new PresenceManager(bob).updateStatus(PresenceApi.STATUS_BUSY, "", null, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, seen.size());
        assertEquals(bobId, seen.get(0).getUserId());
        assertEquals(PresenceApi.STATUS_BUSY, seen.get(0).status);

        annPresence.removeListener(listener);
        new PresenceManager(bob).updateStatus(PresenceApi.STATUS_ONLINE, "", null, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, seen.size());
    }
}

package tests.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.api.LocalCapHandlers;
import app.api.LocalService;
import app.meet.ResultCallback;
import app.meet.UserCapRepository;
import app.contacts.ContactItem;
import app.core.AppContext;
import app.core.ContactDirectory;
import app.meet.ServiceTestAccounts;
import app.model.User;
import app.protocol.ApiRequest;
import com.belrazo.mepsdk.invitation.InviteActivity;

/** Invite people: the invite screen lists the user's contacts, and the ones ticked come back as the result. */
@RunWith(RobolectricTestRunner.class)
public class InviteContactsTest {

    private ApiClient annWithContacts() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "Lee").isSuccess());
        for (String[] person : new String[][]{{"bob@example.com", "Bob", "Stone"}, {"cy@example.com", "Cy", "Park"}}) {
            ApiRequest req = new ApiRequest("CREATE_RELATION");
            req.addParam("email", person[0]);
            req.addParam("first_name", person[1]);
            req.addParam("last_name", person[2]);
            assertTrue(client.send(req, null).isSuccess());
        }
        return client;
    }

    /** Opens the invite screen (type 1: invite to a conversation) on the relations, ticks the rows given and taps Done. */
    private InviteActivity pick(int... rows) {
        return pick(InviteActivity.newIntentWithType(RuntimeEnvironment.getApplication(), null, 1), 2, rows);
    }

    private InviteActivity pick(Intent intent, int listed, int... rows) {
        intent.putExtra("contact_type", 1);
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("AddMembersFragment");
        ViewGroup root = (ViewGroup) picker.getView();
        java.util.ArrayList<android.view.View> appName = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(appName, "Summitven", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertTrue("the picker reads its own title, not the app's name", appName.isEmpty());
        ListView list = (ListView) root.getChildAt(1);
        assertEquals(listed, list.getCount());
        for (int row : rows) {
            list.setItemChecked(row, true);
        }
        root.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void moreInviteesThanThePlanAllowsKeepThePickerOpen() {
        ApiClient client = annWithContacts();
        Map<String, Object> plan = new HashMap<>();
        plan.put("board_users_max", 1L);
        LocalCapHandlers.setPlan(LocalService.getInstance(), client.getUserId(), plan);
        UserCapRepository.getInstance().refreshSettings(new ResultCallback<Void>() {
        });

        try {
            InviteActivity activity = pick(0, 1);
            assertFalse(activity.isFinishing());
            assertNull(Shadows.shadowOf(activity).getResultIntent());
        } finally {
            // The plan is kept app-wide; later tests start without a cap.
            LocalCapHandlers.setPlan(LocalService.getInstance(), client.getUserId(), new HashMap<>());
            UserCapRepository.getInstance().refreshSettings(new ResultCallback<Void>() {
            });
        }
    }

    @Test
    public void peopleAlreadyChosenAreNotOfferedAgain() {
        annWithContacts();
        final List<User> contacts = new ArrayList<>();
        AppContext.getInstance().getContactDirectory().loadPage(null, 0, true, false, new ContactDirectory.PageCallback() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onPage(List<User> users, boolean hasMore, long next) {
                contacts.addAll(users);
            }
        });
        List<ContactItem> chosen = new ArrayList<>();
        for (User user : contacts) {
            if ("bob@example.com".equals(user.getEmail())) chosen.add(ContactItem.fromEntity(user));
        }
        assertEquals(1, chosen.size());
        // The scheduler hands its participants over as ContactItems.
        Intent intent = InviteActivity.newIntentWithType(RuntimeEnvironment.getApplication(), null, 7);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(chosen));
        InviteActivity activity = pick(intent, 1, 0);
        assertTrue(activity.isFinishing());
        List<ContactItem> picked = Shadows.shadowOf(activity).getResultIntent().getParcelableArrayListExtra("contacts");
        assertEquals("cy@example.com", ((User) picked.get(0).getUser()).getEmail());
    }
}

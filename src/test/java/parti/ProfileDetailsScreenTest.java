package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belrazo.mepsdk.profile.ProfileDetailFragment;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.profile.UserProfileFragment;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.meet.SessionManager;
import app.model.UserRelation;
import app.protocol.ApiRequest;

/** The profile screen a member entry opens (ProfileDetailsActivity): I3 for someone else, I1 for me. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailsScreenTest {

    /** I3: a contact tapped in a member list opens their profile with the name they signed up with. */
    @Test
    public void memberOpensTheirProfile() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "password1", "Bob", "Stone").isSuccess());
        String bobId = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "password1", "Ann", "Lee").isSuccess());
        ApiRequest req = new ApiRequest("CREATE_RELATION");
        req.addParam("email", "bob@example.com");
        req.addParam("first_name", "Bob");
        req.addParam("last_name", "Stone");
        assertTrue(client.send(req, null).isSuccess());
        UserRelation bob = AppContext.getInstance().getContacts().findContact(bobId);
        assertNotNull(bob);

        ProfileDetailsActivity screen = Robolectric.buildActivity(ProfileDetailsActivity.class,
                ProfileDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), bob)).setup().get();
        ShadowLooper.idleMainLooper();

        Fragment shown = screen.getSupportFragmentManager().findFragmentById(IdRes.profile_container);
        assertTrue(shown instanceof UserProfileFragment);
        assertEquals("Bob", ((TextView) screen.findViewById(IdRes.profile_name)).getText().toString());
    }

    /** I1: my own entry in a member list opens my details (name, settings), not a stranger's profile. */
    @Test
    public void myEntryOpensMyDetails() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "password1", "Ann", "Lee").isSuccess());

        ProfileDetailsActivity screen = Robolectric.buildActivity(ProfileDetailsActivity.class,
                ProfileDetailsActivity.createIntent(RuntimeEnvironment.getApplication(),
                        SessionManager.getInstance().getCurrentUser())).setup().get();
        ShadowLooper.idleMainLooper();

        Fragment shown = screen.getSupportFragmentManager().findFragmentById(IdRes.profile_container);
        assertTrue(String.valueOf(shown), shown instanceof ProfileDetailFragment);
        assertEquals("Ann", ((TextView) shown.getView().findViewById(IdRes.name_text)).getText().toString());
    }
}

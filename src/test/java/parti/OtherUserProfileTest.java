package parti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.profile.UserProfileFragment;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.UserRelation;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import parcel.ParcelUtils;

/** I3 (another user's profile): a contact's profile shows their name and email, with chat and meet offered. */
@RunWith(RobolectricTestRunner.class)
public class OtherUserProfileTest {

    @Test
    public void contactProfileShowsTheirDetails() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "password1", "Bob", "Stone").isSuccess());
        String bobId = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "password1", "Ann", "Lee").isSuccess());
        ApiRequest req = new ApiRequest("CREATE_RELATION");
        req.addParam("email", "bob@example.com");
        req.addParam("first_name", "Bob");
        req.addParam("last_name", "Stone");
        ApiResponse created = client.send(req, null);
        assertTrue(created.isSuccess());

        UserRelation bob = AppContext.getInstance().getContacts().findContact(bobId);
        assertNotNull(bob);
        Bundle args = new Bundle();
        args.putParcelable("user", ParcelUtils.wrap(UserRelationVO.from(bob)));
        ActivityNavigator.startFragment(RuntimeEnvironment.getApplication(), MXStackActivity.class, UserProfileFragment.class, args);
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Bob", ((TextView) screen.findViewById(IdRes.profile_name)).getText().toString());
        MXProfileDetailItemView email = screen.findViewById(IdRes.profile_email);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertEquals("bob@example.com", email.getSubtitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(IdRes.profile_actions).getVisibility());
    }
}

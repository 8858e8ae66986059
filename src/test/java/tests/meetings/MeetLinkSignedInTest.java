package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.SignupPresenter;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import tests.start.LaunchApp;

/**
 * A signed-in user opens a meeting link: the sign-in page it lands on gives way to the app's
 * link screen, which joins them to the meet as themselves (not a guest) and opens the meet screen.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MeetLinkSignedInTest {
    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void aSignedInUserJoinsTheMeetFromItsLink() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(client.send(new ApiRequest("SIGN_UP").put("email", "ann@example.com").put("password", "pw-a")
                .put("first_name", "Ann").put("last_name", "A").put("org_id", "localhost"), null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        AtomicReference<String> key = new AtomicReference<>();
        LiveMeetManager.getInstance().startMeetWithKey("Open day", null, new LiveMeetManager.StartSessionCallback() {
            @Override
            public void onStarted(String sessionKey) {
                key.set(sessionKey);
            }
        });
        LiveMeetManager.getInstance().cleanup();
        ServiceTestAccounts.signOut(client);
        // Bob is signed in to the portal, its account kept as the app's sign-in keeps it.
        assertTrue(client.send(new ApiRequest("SIGN_UP").put("email", "bob@example.com").put("password", "pw-b")
                .put("first_name", "Bob").put("last_name", "B").put("org_id", "localhost"), null).isSuccess());
        ApiResponse bob = ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b");
        app.model.Account bobs = SignupPresenter.signedIn(bob, "localhost");
        AccountManager.getInstance().addAccount(bobs);
        AccountManager.getInstance().switchAccount(bobs, null);
        LaunchApp.launch();

        Uri link = Uri.parse("summitven://localhost/meet?sessioncode=" + key.get());
        Activity signIn = Robolectric.buildActivity(OnBoardingActivity.class,
                new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)).setup().get();
        // the sign-in page is not left behind
        assertTrue(signIn.isFinishing());
        Intent scheme = Shadows.shadowOf(signIn).getNextStartedActivity();
        assertEquals(MoxoSchemeActivity.class.getName(), scheme.getComponent().getClassName());
        Activity handler = Robolectric.buildActivity(MoxoSchemeActivity.class, scheme).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(handler.isFinishing());

        assertTrue(LiveMeetManager.isCurrentMeet(key.get()));
        assertEquals(bob.getData().getString("user_id"), LiveMeetManager.getInstance().getMyRoster().getString("user_id"));
        assertEquals("Bob B", LiveMeetManager.getInstance().getMyRoster().getString("name"));
        Intent meet = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), meet.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(LiveMeetActivity.class, meet).setup().get();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(screen, "h6-signed-in-link.png");
    }
}

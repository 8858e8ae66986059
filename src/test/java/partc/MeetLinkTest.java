package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.ApiClient;
import app.api.LocalService;
import app.core.ClientFactory;
import app.links.PhoneNumberChecker;
import app.meet.BinderLoader;

/**
 * C12: a meeting link opened while nobody is signed in reaches the sign-in page, and the app
 * (SessionApp's meet-link detector) keeps the link to open once signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetLinkTest {
    @Test
    public void meetingLinkOpenedSignedOutIsKeptForAfterSignIn() {
        ClientFactory.setApiClient(new ApiClient(LocalService.reset()));
        Uri link = Uri.parse("summitven://acme.example/meet?sessioncode=482913");
        Intent open = new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), OnBoardingActivity.class);

        Robolectric.buildActivity(OnBoardingActivity.class, open).setup();

        assertEquals(link, PhoneNumberChecker.getLink());
        assertTrue(BinderLoader.getInstance().hasPendingUri());
        assertEquals("482913", BinderLoader.getInstance().getPendingUri().getQueryParameter("sessioncode"));
    }
}

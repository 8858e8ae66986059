package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.SignupPresenter;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/** C13: a member's QR link, opened as the app opens links, shows their card. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class BusinessCardTest {
    private static Activity openLink(Activity from, String token) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("summitven://localhost/groupjoin?action=qr_invite&token=" + token))
                .setClass(from, MoxoSchemeActivity.class);
        Activity scheme = Robolectric.buildActivity(MoxoSchemeActivity.class, link).setup().get();
        ShadowLooper.idleMainLooper();
        Intent card = shadowOf(scheme).getNextStartedActivity();
        assertNotNull("no card opened", card);
        Activity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, card).setup().get();
        ShadowLooper.idleMainLooper();
        return onBoarding;
    }

    @Test
    public void memberQrLinkShowsTheirCard() throws Exception {
        ApiClient client = new ApiClient(LocalService.reset());
        ClientFactory.setApiClient(client);
        ApiResponse bob = client.send(new ApiRequest("SIGN_UP").addParam("email", "bob@acme.test").addParam("password", "pw-12345")
                .addParam("first_name", "Bob").addParam("org_id", "acme"), null);
        String token = LocalOrgConsole.issueQrToken(LocalService.getInstance(), bob.getData().getString("user_id"));
        ApiResponse ada = client.send(new ApiRequest("SIGN_UP").addParam("email", "ada@example.com").addParam("password", "pw-12345"), null);
        AccountManager.getInstance().addAccount(SignupPresenter.signedIn(ada, "localhost"));
        Activity main = LaunchApp.launch();

        Activity card = openLink(main, token);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        LaunchApp.screenshot(card, "business-card.png");
        assertEquals(View.VISIBLE, card.findViewById(R.id.business_card_group).getVisibility());
        assertEquals("Bob", ((TextView) card.findViewById(R.id.business_card_name)).getText().toString().trim());
    }
}

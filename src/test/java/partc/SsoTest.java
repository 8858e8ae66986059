package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.login.WebViewFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sso.StandInIdentityProvider;

/**
 * C4: an SSO sign-in page opened in the app (SSOWebActivity) hands the identity provider's
 * redirect back to the app with the provider's one-time token; a wrong password gets no token.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoTest {
    private static HttpURLConnection post(String base, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/sp/login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    @Test
    public void identityProviderRedirectReturnsToTheApp() throws Exception {
        String base = StandInIdentityProvider.start();
        StandInIdentityProvider.addUser("idp-1", "carol@example.com", "pw-carol", "Carol");
        String target = "summitven://localhost?action=login";
        Uri start = Uri.parse(base + "/sp/startSSO").buildUpon().appendQueryParameter("target", target)
                .appendQueryParameter("idpid", "idp-1").appendQueryParameter("orgid", "org-1").build();

        Intent open = new Intent().putExtra("arg_uri", start);
        SSOWebActivity activity = Robolectric.buildActivity(SSOWebActivity.class, open).setup().get();
        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("SSOWebActivity");
        assertNotNull(page);

        String enc = "UTF-8";
        HttpURLConnection wrong = post(base, "target=" + URLEncoder.encode(target, enc) + "&idpid=idp-1&orgid=org-1&email=carol%40example.com&password=nope");
        assertEquals(401, wrong.getResponseCode());

        HttpURLConnection ok = post(base, "target=" + URLEncoder.encode(target, enc) + "&idpid=idp-1&orgid=org-1&email=carol%40example.com&password=pw-carol");
        assertEquals(302, ok.getResponseCode());
        Uri redirect = Uri.parse(ok.getHeaderField("Location"));

        assertTrue(page.handleRedirect(redirect));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals("login", back.getData().getQueryParameter("action"));
        assertTrue(activity.isFinishing());

        String token = back.getData().getQueryParameter("token");
        assertEquals("carol@example.com", StandInIdentityProvider.redeem(token).email);
        assertNull("a token is good once", StandInIdentityProvider.redeem(token));
    }
}

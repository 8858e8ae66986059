package tests.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;


import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sso.StandInIdentityProvider;

/** A portal's SSO sign-in goes through its identity provider and back to the app. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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

    /** From the start: a portal whose SSO is on signs its staff in through its identity provider, to the landing screen. */
    @Test
    public void portalSsoSignInLands() throws Exception {
        signInThroughIdp(false);
    }

    /** "Log in with SSO" on the first sign-in page asks for the portal, then its SSO page goes to its identity provider. */
    @Test
    public void ssoFromTheFirstPageLands() throws Exception {
        signInThroughIdp(true);
    }

    private static void signInThroughIdp(boolean fromFirstPage) throws Exception {
        app.api.ApiClient client = app.meet.ServiceTestAccounts.freshService();
        client.send(new app.protocol.ApiRequest("SIGN_UP").addParam("email", "dan@example.com").addParam("password", "pw")
                .addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null);
        client.send(new app.protocol.ApiRequest("LOGOUT"), null);
        app.api.LocalCapHandlers.setSso(app.api.LocalService.getInstance(), "acme.portal.example", "idp-9", "Acme IdP");
        String base = StandInIdentityProvider.start();
        StandInIdentityProvider.addUser("idp-9", "dan@example.com", "pw-idp", "Dan");

        androidx.fragment.app.FragmentActivity start;
        if (fromFirstPage) {
            start = StartTest.signedOutStart();
            start.findViewById(com.talmelor.summitven.R.id.btn_log_in_with_sso).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            ((android.widget.EditText) start.findViewById(com.talmelor.summitven.R.id.login_site_name)).setText("acme");
            start.findViewById(com.talmelor.summitven.R.id.login_continue).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            LaunchApp.screenshot(start, "c4-sso-first-page.png");
            start.findViewById(com.talmelor.summitven.R.id.btn_employee_sso_login).performClick();
        } else {
            start = StartTest.portalPage("acme");
            start.findViewById(com.talmelor.summitven.R.id.btn_employee_smal_login).performClick();
        }
        Uri ssoStart = shadowOf(start).getNextStartedActivity().getData();
        assertEquals("acme.portal.example", ssoStart.getHost());
        assertEquals("/sp/startSSO", ssoStart.getPath());

        // the person signs in on the identity provider's form; the browser follows its redirect back
        HttpURLConnection ok = post(base, "target=" + URLEncoder.encode(ssoStart.getQueryParameter("target"), "UTF-8")
                + "&idpid=" + ssoStart.getQueryParameter("idpid") + "&orgid=" + ssoStart.getQueryParameter("orgid")
                + "&email=dan%40example.com&password=pw-idp");
        assertEquals(302, ok.getResponseCode());
        StartTest.deliver(start, new Intent(Intent.ACTION_VIEW, Uri.parse(ok.getHeaderField("Location"))));

        Intent landed = shadowOf(start).getNextStartedActivity();
        assertEquals(com.belrazo.mepsdk.internal.landing.MainActivity.class.getName(), landed.getComponent().getClassName());
        assertEquals("dan@example.com", client.getStringProperty(client.getUserId(), "", "email"));
        assertEquals("acme.portal.example", com.belrazo.mepsdk.account.AccountManager.getInstance().getCurrentAccount().getDomain());
    }
}

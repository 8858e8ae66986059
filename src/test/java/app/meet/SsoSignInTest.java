package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import sso.StandInIdentityProvider;

/**
 * An SSO sign-in: the identity provider's one-time token, sent in LOGIN, signs in the account it
 * was issued for, once; a used or unknown token is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest {

    private static ApiResponse loginWithToken(ApiClient client, String token) {
        ApiRequest req = new ApiRequest("LOGIN");
        req.addParam("token", token);
        return client.send(req, null);
    }

    @Test
    public void tokenSignsInItsAccountOnce() {
        ApiClient client = ServiceTestAccounts.freshService();
        ApiResponse up = ServiceTestAccounts.signUp(client, "bea@example.com", "pw", "Bea", "B");
        assertTrue(up.isSuccess());
        String beaId = client.getUserId();
        ServiceTestAccounts.signOut(client);

        StandInIdentityProvider.addUser("idp1", "bea@example.com", "secret", "Bea B");
        String location = StandInIdentityProvider.signIn("app://sso?service=saml", "idp1", "org", "bea@example.com", "secret");
        assertNotNull(location);
        String token = Uri.parse(location).getQueryParameter("token");

        assertTrue(loginWithToken(client, token).isSuccess());
        assertEquals(beaId, client.getUserId());

        ServiceTestAccounts.signOut(client);
        assertFalse("a token works once", loginWithToken(client, token).isSuccess());
        assertFalse(loginWithToken(client, "made-up").isSuccess());
    }
}

package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.login.SignupPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import app.api.ApiClient;
import app.config.FeatureFlags;
import app.meet.ResultCallback;
import app.model.Account;
import app.protocol.ApiRequest;

/** The session rules SessionApp and the meet ringer rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    private static Account signUp(ApiClient client, String email, String domain) {
        Account a = SignupPresenter.signedIn(client.send(new ApiRequest("SIGN_UP").addParam("email", email)
                .addParam("password", "secret-1"), null), domain);
        AccountManager.getInstance().addAccount(a);
        return a;
    }

    @After
    public void forgetAccounts() {
        AccountManager.getInstance().setSwitchAllowed(true);
        for (Account a : new java.util.ArrayList<>(AccountManager.getInstance().getAccounts())) {
            AccountManager.getInstance().unlinkLocal(a, null);
        }
    }

    private static int switchTo(Account a) {
        AtomicInteger code = new AtomicInteger(-1);
        AccountManager.getInstance().switchAccount(a, false, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                code.set(0);
            }

            @Override
            public void onError(int errorCode, String message) {
                code.set(errorCode);
            }
        });
        return code.get();
    }

    @Test
    public void switchingToATimedOutAccountAsksToLogInAgain() {
        ApiClient client = app.meet.ServiceTestAccounts.freshService();
        Account ann = signUp(client, "ann@example.com", "ann.example");
        Account bob = signUp(client, "bob@example.com", "bob.example");

        assertEquals(0, switchTo(ann));
        assertEquals(ann, AccountManager.getInstance().getCurrentAccount());

        AccountManager.setSessionTimeout("bob.example", System.currentTimeMillis() - 1);
        assertEquals(408, switchTo(bob));
        assertEquals(ann, AccountManager.getInstance().getCurrentAccount());
    }

    @Test
    public void signInStartsTheSessionClockAndSwitchingIsBlockedAfterAnUnsolicitedLogout() {
        ApiClient client = app.meet.ServiceTestAccounts.freshService();
        Account ann = signUp(client, "ann@example.com", "ann.example");
        assertTrue(FeatureFlags.sessionExpiredInterval > 0);
        assertTrue(AccountManager.getSessionTimeout(ann) > System.currentTimeMillis());
        assertFalse(FeatureFlags.isSessionExpired());
        AccountManager.setSessionTimeout("ann.example", System.currentTimeMillis() - 1);
        assertTrue(FeatureFlags.isSessionExpired());

        // a sign-out asked for on this device is not an unsolicited one
        AccountManager.getInstance().logout(ann, null);
        assertFalse(AccountManager.getInstance().isUnsolicitedLogout());
        // after an unsolicited one SessionApp blocks switching until someone signs in again
        AccountManager.getInstance().setSwitchAllowed(false);
        assertEquals(403, switchTo(ann));
        Account bob = signUp(client, "bob@example.com", "bob.example");
        assertEquals(0, switchTo(bob));
    }
}

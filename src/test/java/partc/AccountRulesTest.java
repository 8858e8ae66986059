package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import app.api.LocalService;
import app.config.FeatureFlags;
import app.core.ClientFactory;
import app.model.Account;
import cf.FeatureUtils;
import com.belrazo.mepsdk.account.AccountManager;

/** The rules the accounts of the device rest on: per-domain accounts, switching, session expiry. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private final List<Account> added = new ArrayList<>();

    private Account account(String domain) {
        Account a = new Account();
        a.put("domain", domain);
        added.add(a);
        return a;
    }

    @Before
    public void noAccountsYet() {
        for (Account a : new ArrayList<>(AccountManager.getInstance().getAccounts())) {
            AccountManager.getInstance().deleteAccount(null, a);
        }
    }

    @After
    public void forget() {
        for (Account a : added) {
            AccountManager.getInstance().deleteAccount(null, a);
        }
        AccountManager.sessionTimeoutInterval = 0;
    }

    @Test
    public void oneAccountPerDomainCaseInsensitive() {
        AccountManager m = AccountManager.getInstance();
        Account first = account("acme.example.com");
        Account again = account("ACME.example.com");
        m.addAccount(first);
        m.addAccount(again);
        assertEquals(1, m.getAccounts().size());
        assertSame(again, m.getAccount("acme.example.com"));
        assertSame(again, m.getCurrentAccount());
    }

    @Test
    public void timedOutAccountIsNotSwitchedToButReportedLoggedOut() {
        ClientFactory.setApiClient(new ApiClient(LocalService.reset()));
        AccountManager m = AccountManager.getInstance();
        Account a = account("a.example.com");
        Account b = account("b.example.com");
        m.addAccount(a);
        m.addAccount(b);
        AccountManager.setSessionTimeout("a.example.com", System.currentTimeMillis() - 1);
        assertFalse(AccountManager.isAccountValid("a.example.com"));
        assertTrue(AccountManager.isAccountValid("b.example.com"));

        final String[] outcome = new String[1];
        m.switchAccount(a, new AccountManager.SwitchCallback() {
            @Override public void onError(int errorCode, String errorMessage) { outcome[0] = "error"; }
            @Override public void onLoggedOut(Account account) { outcome[0] = "loggedOut"; }
            @Override public void onAccountRemoved(Account account) { outcome[0] = "removed"; }
            @Override public void onSwitched(Account previous, Account current) { outcome[0] = "switched"; }
        });
        assertEquals("loggedOut", outcome[0]);
        assertSame(b, m.getCurrentAccount());

        AccountManager.clearSessionTimeout("a.example.com");
        m.switchAccount(a, null);
        assertSame(a, m.getCurrentAccount());
        assertEquals("a.example.com", FeatureFlags.domain());
    }

    @Test
    public void signInStartsTheSessionClock() {
        AccountManager.sessionTimeoutInterval = 60_000L;
        Account a = account("c.example.com");
        long before = System.currentTimeMillis();
        AccountManager.getInstance().addAccount(a);
        long deadline = AccountManager.getSessionTimeout(a);
        assertTrue(deadline >= before + 60_000L);
        assertFalse(AccountManager.isSessionTimedOut(a));
        AccountManager.getInstance().unlinkLocal(a, null);
        assertNull(AccountManager.getInstance().getAccount("c.example.com"));
        assertEquals(0L, AccountManager.getSessionTimeout(a));
    }

    @Test
    public void privateDomainIsThePortalTheAppIsOn() {
        String base = FeatureFlags.defaultDomain();
        String portal = FeatureFlags.domain();
        assertTrue(FeatureUtils.isPrivateDomain(portal));
        assertFalse(FeatureUtils.isPrivateDomain("acme." + portal));
        assertFalse(FeatureUtils.isPrivateDomain("evil" + portal));
        assertTrue(FeatureUtils.isDomainSuffixMatched(null, "acme." + base));
        assertFalse(FeatureUtils.isDomainSuffixMatched(null, "acme." + base + ".evil.org"));
    }
}

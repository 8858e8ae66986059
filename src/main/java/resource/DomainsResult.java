package resource;

import java.util.Collections;
import java.util.Map;

import app.data.Resource;
import app.model.Account;

/**
 * The answer to "which portals does this email or phone belong to": while requesting; completed
 * with the account signed in on this device for it (account), or none, and the account switched to
 * when one was (switchedAccount); failed with the portals found (domains, portal to name) when the
 * person must pick one, and the error code.
 */
public class DomainsResult extends Resource<Account> {
    private final Account account;
    private final Account switchedAccount;
    private final Map<String, String> domains;

    public DomainsResult(Status status) {
        this(status, null, null, Collections.emptyMap(), 0);
    }

    public DomainsResult(Status status, Account account, Account switchedAccount, Map<String, String> domains, int code) {
        super(account, status, code, null);
        this.account = account;
        this.switchedAccount = switchedAccount;
        this.domains = domains != null ? domains : Collections.emptyMap();
    }

    public Account getAccount() {
        return account;
    }

    public Account getSwitchedAccount() {
        return switchedAccount;
    }

    public Map<String, String> getDomains() {
        return domains;
    }
}

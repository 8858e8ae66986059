package app.meet;

import java.util.UUID;

import app.core.ClientFactory;
import app.protocol.ApiRequest;

/**
 * Looks up whether an account exists on a domain before signing in: by the login (email or phone
 * number) as typed, or only among the active accounts.
 */
public class AccountService {

    /** Succeeds when the account is known; fails (not found) otherwise. Exactly one login is given. */
    public void queryAccount(String domain, String login, String activeLogin, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("QUERY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("domain", domain);
        req.addParam("login", login != null ? login : activeLogin);
        req.addParam("active_only", activeLogin != null);
        ClientFactory.getApiClient().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }
}

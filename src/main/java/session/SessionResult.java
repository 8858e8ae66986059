package session;

import app.data.Resource;
import app.model.Account;

/** The state of signing an account in: while requesting, completed with the account, or failed. */
public class SessionResult extends Resource<Account> {
    public SessionResult(Status status) {
        super(status);
    }

    public SessionResult(Account account, Status status) {
        super(account, status);
    }

    public SessionResult(Status status, int code, String message) {
        super(status, code, message);
    }
}

package meet;

import app.model.Account;

/** Finds the account kept on this device that a ringing meet's push names by id. */
public class AccountFinder {
    public Account findAccount(String accountId) {
        return new AccountResolver().resolve(accountId);
    }
}

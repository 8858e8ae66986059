package meet;

import android.text.TextUtils;

import app.model.Account;

import com.belrazo.mepsdk.account.AccountManager;

/**
 * Finds, among the accounts kept on this device, the one a push names by its id (the account's
 * own id or its user id); null when none is kept.
 */
public class AccountResolver {
    public Account resolve(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        for (Account a : AccountManager.getInstance().getAccounts()) {
            if (accountId.equals(a.getId()) || accountId.equals(a.getUserId())) {
                return a;
            }
        }
        return null;
    }
}

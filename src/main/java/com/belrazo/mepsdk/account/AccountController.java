package com.belrazo.mepsdk.account;

import com.belrazo.mepwl.login.SignupPresenter;

import app.core.ClientFactory;
import app.meet.ResultCallback;
import app.model.Account;
import app.protocol.ApiResponse;

/** Signs accounts in on this device: with a portal's access token, or an account already made. */
public final class AccountController {
    private static final AccountController INSTANCE = new AccountController();

    public static AccountController getInstance() {
        return INSTANCE;
    }

    public void loginWithToken(String domain, String accessToken, ResultCallback<Account> callback) {
        ApiResponse r = ClientFactory.getApiClient().send(SignupPresenter.loginRequest(domain, null, null)
                .addParam("token", accessToken), null);
        if (r.isSuccess()) {
            callback.onSuccess(SignupPresenter.signedIn(r, domain));
        } else {
            callback.onError(r.getErrorCode(), r.getErrorMessage());
        }
    }

    /** Keeps the account on this device; makeCurrent switches to it. */
    public void loginAccount(Account account, boolean makeCurrent, ResultCallback<Void> callback) {
        AccountManager.getInstance().addAccount(account);
        if (makeCurrent) {
            AccountManager.getInstance().switchAccount(account, null);
        }
        callback.onSuccess(null);
    }
}

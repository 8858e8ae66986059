package com.belrazo.mepsdk.account;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belrazo.mepwl.login.SignupPresenter;

import app.core.ClientFactory;
import app.data.Resource;
import app.model.Account;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import session.SessionResult;

/**
 * The accounts kept on this device when several portals are signed in at once: signs one more
 * in (sessionResult), switches to it (switchResult) and reports what happened to the current one
 * (operationState).
 */
public class AccountViewModel extends ViewModel {
    private final MutableLiveData<SessionResult> sessionResult = new MutableLiveData<>();
    private final MutableLiveData<Resource<Account>> switchResult = new MutableLiveData<>();
    private final MutableLiveData<AccountOperationState> operationState = new MutableLiveData<>();
    private final AccountManager accounts = AccountManager.getInstance();

    public MutableLiveData<SessionResult> getSessionResult() {
        return sessionResult;
    }

    public MutableLiveData<Resource<Account>> getSwitchResult() {
        return switchResult;
    }

    public MutableLiveData<AccountOperationState> getOperationState() {
        return operationState;
    }

    /** No account of this portal is kept yet. */
    public boolean isNewDomain(String domain) {
        return !hasDomain(domain);
    }

    public boolean hasDomain(String domain) {
        return accounts.getAccount(domain) != null;
    }

    private void signIn(String domain, ApiRequest request) {
        sessionResult.setValue(new SessionResult(Resource.Status.REQUESTING));
        ApiResponse r = ClientFactory.getApiClient().send(request, null);
        if (r.isSuccess()) {
            Account account = SignupPresenter.signedIn(r, domain);
            accounts.addAccount(account);
            sessionResult.setValue(new SessionResult(account, Resource.Status.COMPLETED));
        } else {
            sessionResult.setValue(new SessionResult(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
        }
    }

    public void loginWithToken(String domain, String userId, String token) {
        signIn(domain, SignupPresenter.loginRequest(domain, null, null).addParam("token", token));
    }

    public void loginWithUserId(String domain, String userId) {
        loginWithToken(domain, userId, userId);
    }

    public void loginWithCode(String domain, String code) {
        loginWithToken(domain, null, code);
    }

    public void loginWithPassword(String domain, String credential) {
        loginWithToken(domain, null, credential);
    }

    /** Email (or phone, when isPhone) with its password or code. */
    public void loginWithVerification(String domain, String login, String password, boolean isPhone, String deviceId,
                                      boolean addAccount, String region, String type) {
        signIn(domain, SignupPresenter.loginRequest(domain, isPhone ? null : login, isPhone ? login : null)
                .addParam("password", password));
    }

    public void loginWithCredentials(String domain, String email, String phone, String region) {
        loginWithVerification(domain, TextUtils.isEmpty(email) ? phone : email, null, TextUtils.isEmpty(email),
                null, true, region, null);
    }

    public void resetState() {
        sessionResult.setValue(null);
        switchResult.setValue(null);
    }

    /** Makes the account current; switchResult says how it went. */
    public void switchAccount(Account account, boolean silent) {
        switchResult.setValue(new Resource<>(Resource.Status.REQUESTING));
        accounts.switchAccount(account, new AccountManager.SwitchCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                switchResult.setValue(new Resource<>(account, Resource.Status.FAILED, errorCode, errorMessage));
            }

            @Override
            public void onLoggedOut(Account a) {
                operationState.setValue(new AccountOperationState(AccountOperationState.Type.LOGGEDOUT, a));
                switchResult.setValue(new Resource<>(a, Resource.Status.FAILED, 0, null));
            }

            @Override
            public void onAccountRemoved(Account a) {
                operationState.setValue(new AccountOperationState(AccountOperationState.Type.DELETED, a));
                switchResult.setValue(new Resource<>(a, Resource.Status.FAILED, 0, null));
            }

            @Override
            public void onSwitched(Account previous, Account current) {
                operationState.setValue(new AccountOperationState(AccountOperationState.Type.SWITCHED, previous));
                switchResult.setValue(new Resource<>(current, Resource.Status.COMPLETED));
            }
        });
    }

    /** Signs out the account of that portal. */
    public void logoutAccount(String domain) {
        Account account = accounts.getAccount(domain);
        accounts.logout(account, null);
        if (account != null) {
            operationState.setValue(new AccountOperationState(AccountOperationState.Type.LOGGEDOUT, account));
        }
    }
}

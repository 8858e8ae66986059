package app.signup;

import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.account.AccountOperationState;
import com.belrazo.mepwl.login.BaseLoginFragment;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.LoginHost;
import com.belrazo.mepwl.login.SignupPresenter;

import app.common.PendingTask;
import app.model.Account;
import app.model.BinderUpdate;
import resource.DataResource;

/**
 * Base of the sign-up and code-verification pages: the sign-in page base plus the sign-up data the
 * pages pass along, and the hooks they answer (results of the shared presenter, errors, leaving).
 */
public abstract class BaseFragment extends BaseLoginFragment {
    private boolean loginMode;

    /** Whether the page signs in (adds an account) rather than signs up. */
    public void setLoginMode(boolean loginMode) {
        this.loginMode = loginMode;
    }

    public SignupData getSignupData() {
        return getLoginViewModel().getSignupData();
    }

    protected SignupData signupData() {
        return getSignupData();
    }

    protected SignupPresenter getSignupViewModel() {
        return getLoginViewModel();
    }

    protected SignupPresenter signupPresenter() {
        return getLoginViewModel();
    }

    protected SignupPresenter getGroupViewModel() {
        return getLoginViewModel();
    }

    protected SignupPresenter flowViewModel() {
        return getLoginViewModel();
    }

    protected String getDisplayedAccount() {
        return getLoginData().getAccount();
    }

    protected String getFragmentTag() {
        return getTag();
    }

    protected String getScreenName() {
        return getFragmentTag();
    }

    protected String getTrackingName() {
        return getScreenName();
    }

    @Override
    protected void bindObservers2() {
        observeViewModel();
    }

    protected void observeViewModel() {
        observeViewModels();
    }

    protected void observeViewModels() {
        bindViewModel();
    }

    /** Last of the observer hooks; pages bind their own presenter results here. */
    protected void bindViewModel() {
    }

    @Override
    protected void onLoginDataState(LoginData loginData, DataResource<Void> dataState) {
        onLoginSuccess(loginData, dataState);
    }

    protected void onLoginSuccess(LoginData loginData, DataResource<Void> dataState) {
        onRequestVerificationCodeSuccess(loginData, dataState);
    }

    /** The code was sent: show the page that takes it. */
    protected void onRequestVerificationCodeSuccess(LoginData loginData, DataResource<Void> dataState) {
        if (getActivity() instanceof LoginHost) {
            ((LoginHost) getActivity()).showVerifyVerificationCodeFragment(null, 600, loginData, null);
        }
    }

    @Override
    protected void onErrorCode(int code) {
        onLoginError(code);
    }

    protected void onLoginError(int errorCode) {
        onRequestError(errorCode);
    }

    protected void onRequestError(int errorCode) {
        showRequestError(getLoginData().resolveAction(), errorCode);
    }

    protected void showRequestError(int requestCode, int errorCode) {
        showErrorDialog(requestCode, errorCode);
    }

    protected void showInactiveAccountError(int errorCode) {
        showErrorDialog(getLoginData().resolveAction(), errorCode);
    }

    protected void showDefaultError() {
        showRequestFailedDialog();
    }

    @Override
    protected void onAccountOperationState(AccountOperationState state, Account account) {
        onOperationResult(state, account);
    }

    protected void onOperationResult(AccountOperationState state, Account account) {
        if (state.getType() == AccountOperationState.Type.SWITCHED) {
            showMainPage(false, true, account);
        }
    }

    protected void finishHost() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected void onNavigateBack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }

    protected void proceedToLogin(LoginData loginData) {
        performLogin(loginData, false);
    }

    protected void verifyMemberBeforeLogin(BinderUpdate member, LoginData loginData) {
        verifyMemberBeforeLoginOrAddAccount(member, loginData, false);
    }

    protected void verifyMemberBeforeLogin(BinderUpdate member, LoginData loginData, boolean tempLogin) {
        verifyMemberBeforeLoginOrAddAccount(member, loginData, tempLogin);
    }

    /** A new account was made: sign it in with what it signed up with. */
    protected void handleSignupSuccess(BinderUpdate member, SignupData data) {
        LoginData login = getLoginData();
        String domain = !TextUtils.isEmpty(data.getDomain()) ? data.getDomain() : data.getOrgDomain();
        login.setEmail(!TextUtils.isEmpty(domain) ? domain : getDefaultDomain());
        login.setLoginType(100);
        login.setAccount(!TextUtils.isEmpty(data.getEmail()) ? data.getEmail() : data.getPhone());
        login.setToken(data.getPassword());
        login.setRegion(data.getRegion());
        if (data.getSource() == PendingTask.TYPE_BUSINESS_CARD) {
            // signed up from a member's card: its chat opens once signed in
            PendingTask task = new PendingTask(PendingTask.TYPE_BUSINESS_CARD);
            task.setToken(data.getToken());
            requireArguments().putParcelable("pending_task", task);
        }
        verifyMemberBeforeLogin(member, login);
    }

    /** The address is verified: the host goes on to the page that takes a new person's name and password. */
    protected void completeSignup(BinderUpdate member, SignupData data) {
        if (getActivity() instanceof LoginHost) {
            ((LoginHost) getActivity()).joinFreemiumPortal(getArguments(), data, null, signupSource());
        }
    }

    protected Uri buildSsoLoginUri(int loginType) {
        return loginType == 300 || loginType == 400 ? buildSsoUri() : buildOAuthUri(loginType);
    }
}

package app.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.login.LoginHost;
import com.belrazo.mepwl.login.LoginRouter;
import com.belrazo.mepwl.login.SignupPresenter;
import com.talmelor.summitven.R;

import app.api.ApiClient;
import app.common.PendingTask;
import app.core.ClientFactory;
import app.model.BinderUpdate;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import base.BaseFragment;
import cn.ActivityResolver;
import util.EmailUtils;

/**
 * Sign up with an email address and a password, to the portal given (domain) or the app's own.
 * A new account is signed in at once and lands on the landing screen, where a business card's
 * task it carries is carried out; an address that has an account already goes on to sign in with it.
 */
public class SignupFragment extends BaseFragment {
    public static final String TAG = "SignupFragment";
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_EMAIL = "email";
    private static final String ARG_HAS_OK = "has_ok";
    private static final String ARG_ORG_NAME = "org_name";
    private static final String ARG_GROUP_MEMBER = "group_member";
    private static final String ARG_APP_LINK = "app_link";
    private static final String ARG_PENDING_TASK = "pending_task";
    /** Minimum password length the service takes. */
    private static final int MIN_PASSWORD = 6;

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView errorView;

    /** The arguments of a sign-up page for domain; a business card's token (or null) is carried out once signed up. */
    public static Bundle newInstance(String domain, String token, boolean hasOK) {
        Bundle args = new Bundle();
        args.putString(ARG_DOMAIN, domain);
        if (token != null) {
            PendingTask task = new PendingTask(PendingTask.TYPE_BUSINESS_CARD);
            task.setToken(token);
            args.putParcelable(ARG_PENDING_TASK, task);
        }
        args.putBoolean(ARG_HAS_OK, hasOK);
        return args;
    }

    /** The arguments of a sign-up page for someone invited to orgName by groupMember. */
    public static Bundle newInstance(String domain, String email, BinderUpdate groupMember, String orgName, Bundle appLink) {
        Bundle args = newInstance(domain, null, false);
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_ORG_NAME, orgName);
        if (groupMember != null) {
            args.putString(ARG_GROUP_MEMBER, groupMember.getUserId());
        }
        if (appLink != null) {
            args.putBundle(ARG_APP_LINK, appLink);
        }
        return args;
    }

    public static Fragment newInstance(Bundle args) {
        SignupFragment f = new SignupFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wl_fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        firstNameEdit = view.findViewById(R.id.et_signup_first_name);
        lastNameEdit = view.findViewById(R.id.et_signup_last_name);
        emailEdit = view.findViewById(R.id.et_signup_email);
        passwordEdit = view.findViewById(R.id.et_signup_password);
        errorView = view.findViewById(R.id.tv_signup_error);
        Bundle args = getArguments();
        if (args != null && !TextUtils.isEmpty(args.getString(ARG_EMAIL))) {
            emailEdit.setText(args.getString(ARG_EMAIL));
        }
        view.findViewById(R.id.btn_signup).setOnClickListener(v -> signUp());
    }

    private void signUp() {
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        String first = firstNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(first)) {
            showError(R.string.wl_signup_name_required);
            return;
        }
        if (!EmailUtils.isValidEmail(email)) {
            showError(R.string.wl_signup_invalid_email);
            return;
        }
        if (password.length() < MIN_PASSWORD) {
            showError(R.string.wl_signup_short_password);
            return;
        }
        errorView.setVisibility(View.GONE);
        Bundle args = getArguments();
        String domain = args != null ? args.getString(ARG_DOMAIN) : null;
        ApiRequest request = new ApiRequest("SIGN_UP")
                .addParam("email", email)
                .addParam("password", password)
                .addParam("first_name", first)
                .addParam("last_name", lastNameEdit.getText().toString().trim());
        if (!TextUtils.isEmpty(domain)) {
            request.addParam("org_id", domain);
        }
        ApiClient client = ClientFactory.getApiClient();
        showProgress();
        ApiResponse response = client.send(request, null);
        hideProgress();
        if (response.isSuccess()) {
            AccountManager.getInstance().addAccount(SignupPresenter.signedIn(response, domain));
            onSignedUp();
        } else if (response.getErrorCode() == ApiResponse.ERROR_CONFLICT) {
            SignupData data = new SignupData(100);
            data.setEmail(email);
            data.setDomain(domain);
            data.setLoginType("email");
            if (getActivity() instanceof LoginHost) {
                ((LoginHost) getActivity()).showExistingUserSignupFragment(data);
            }
        } else {
            errorView.setText(response.getErrorMessage());
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /** The new account is signed in (the core client keeps its session): go to the landing screen. */
    private void onSignedUp() {
        Intent intent = new Intent(requireContext(), ActivityResolver.getActivityClass(ActivityResolver.LANDING));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle args = getArguments();
        if (args != null && args.getBundle(ARG_APP_LINK) != null) {
            intent.putExtra(ARG_APP_LINK, args.getBundle(ARG_APP_LINK));
        }
        startActivity(intent);
        if (args != null && args.containsKey(ARG_PENDING_TASK)) {
            LoginRouter.routeAfterLogin(args);
        }
        requireActivity().finish();
    }

    private void showError(int message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}

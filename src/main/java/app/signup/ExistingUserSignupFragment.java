package app.signup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.login.LoginHost;
import com.talmelor.summitven.R;

import app.common.PendingTask;
import base.BaseFragment;

/** The address given to sign up has an account already: offers to sign in with it instead. */
public class ExistingUserSignupFragment extends BaseFragment {
    private static final String ARG_SIGNUP_DATA = "signup_data";

    public static ExistingUserSignupFragment newInstance(SignupData signupData) {
        ExistingUserSignupFragment f = new ExistingUserSignupFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SIGNUP_DATA, signupData);
        f.setArguments(args);
        return f;
    }

    SignupData getSignupData() {
        SignupData data = requireArguments().getParcelable(ARG_SIGNUP_DATA);
        return data != null ? data : new SignupData();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wl_fragment_signup_outcome, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SignupData data = getSignupData();
        ((TextView) view.findViewById(R.id.tv_signup_outcome_title)).setText(R.string.wl_signup_existing_title);
        ((TextView) view.findViewById(R.id.tv_signup_outcome_message)).setText(getString(R.string.wl_signup_existing_message, data.getEmail()));
        TextView button = view.findViewById(R.id.btn_signup_outcome);
        button.setText(R.string.Log_In);
        Bundle args = LoginHost.signInArgs(data);
        if (data.getSource() == PendingTask.TYPE_BUSINESS_CARD) {
            // signing up from a member's card: its chat opens once signed in
            PendingTask task = new PendingTask(PendingTask.TYPE_BUSINESS_CARD);
            task.setToken(data.getToken());
            args.putParcelable("pending_task", task);
        }
        button.setOnClickListener(v -> {
            if (getActivity() instanceof LoginHost && TextUtils.isEmpty(data.getDomain())) {
                // no portal named: the start's Log In page, the email typed in
                ((LoginHost) getActivity()).showGlobalLoginFragment(LoginHost.signInArgs(data), false);
            } else if (getActivity() instanceof LoginHost) {
                ((LoginHost) getActivity()).showPwdLoginFragment(args, getTag());
            }
        });
    }
}

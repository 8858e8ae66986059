package app.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.login.LoginHost;
import com.talmelor.summitven.R;

import base.BaseFragment;

/**
 * The portal doesn't take sign-ups of this kind of user (a client can't sign up where only its
 * staff may, and the reverse): offers to sign in with another account.
 */
public class InvalidUserTypeFragment extends BaseFragment {
    private static final String ARG_SIGNUP_DATA = "signup_data";

    public static InvalidUserTypeFragment newInstance(SignupData signupData) {
        InvalidUserTypeFragment f = new InvalidUserTypeFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SIGNUP_DATA, signupData);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wl_fragment_signup_outcome, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SignupData data = requireArguments().getParcelable(ARG_SIGNUP_DATA);
        ((TextView) view.findViewById(R.id.tv_signup_outcome_title)).setText(R.string.wl_signup_invalid_type_title);
        ((TextView) view.findViewById(R.id.tv_signup_outcome_message)).setText(R.string.wl_signup_invalid_type_message);
        TextView button = view.findViewById(R.id.btn_signup_outcome);
        button.setText(R.string.wl_signup_use_another_account);
        button.setOnClickListener(v -> {
            if (getActivity() instanceof LoginHost) {
                Bundle args = LoginHost.signInArgs(data);
                args.remove("email");
                ((LoginHost) getActivity()).onTryDifferentAccount(args, true);
            }
        });
    }
}

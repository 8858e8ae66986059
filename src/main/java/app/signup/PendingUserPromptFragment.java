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

import app.model.BinderUpdate;
import base.BaseFragment;

/**
 * The person was invited to the portal and the invitation waits: offers to finish the sign-up for
 * it (the confirm page, with who invited them).
 */
public class PendingUserPromptFragment extends BaseFragment {
    private static final String ARG_SIGNUP_DATA = "signup_data";
    private static final String ARG_OBJECT_ID = "invited_by_object";
    private static final String ARG_ITEM_ID = "invited_by_item";

    public static PendingUserPromptFragment newInstance(SignupData signupData, BinderUpdate invitedBy) {
        PendingUserPromptFragment f = new PendingUserPromptFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SIGNUP_DATA, signupData);
        if (invitedBy != null) {
            args.putString(ARG_OBJECT_ID, invitedBy.getObjectId());
            args.putString(ARG_ITEM_ID, invitedBy.getItemId());
        }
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
        Bundle args = requireArguments();
        SignupData data = args.getParcelable(ARG_SIGNUP_DATA);
        String objectId = args.getString(ARG_OBJECT_ID);
        BinderUpdate invitedBy = objectId != null ? new BinderUpdate(objectId, args.getString(ARG_ITEM_ID)) : null;
        ((TextView) view.findViewById(R.id.tv_signup_outcome_title)).setText(R.string.wl_signup_pending_title);
        ((TextView) view.findViewById(R.id.tv_signup_outcome_message)).setText(R.string.wl_signup_pending_message);
        TextView button = view.findViewById(R.id.btn_signup_outcome);
        button.setText(R.string.wl_signup_finish);
        button.setOnClickListener(v -> {
            if (getActivity() instanceof LoginHost) {
                ((LoginHost) getActivity()).showConfirmSignupFragment(new Bundle(), data, invitedBy, getTag());
            }
        });
    }
}

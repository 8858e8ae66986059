package contact;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.domain.DomainConfig;
import app.meet.BinderService;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.Account2;
import base.BaseFragment;

/**
 * The support form: the signed-in person writes a message that goes to the org's support with
 * their name and email. Opened for a tip-off (reporting a conversation), it says so in its title.
 */
public class ContactSupportFragment extends BaseFragment {
    private static final String ARG_TIP_OFF = "tip_off_enabled";

    private EditText messageEdit;
    private TextView resultText;
    private Button sendButton;

    public static ContactSupportFragment newInstance(boolean tipOffEnabled) {
        ContactSupportFragment fragment = new ContactSupportFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_TIP_OFF, tipOffEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.i_fragment_contact_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean tipOff = getArguments() != null && getArguments().getBoolean(ARG_TIP_OFF, false);
        TextView title = view.findViewById(IdRes.support_title);
        title.setText(tipOff ? StringRes.support_tip_off_title : StringRes.support_contact_title);
        messageEdit = view.findViewById(IdRes.support_message);
        resultText = view.findViewById(IdRes.support_result);
        sendButton = view.findViewById(IdRes.support_send);
        sendButton.setOnClickListener(v -> send());
    }

    private void send() {
        String message = messageEdit.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            resultText.setText(StringRes.support_message_empty);
            return;
        }
        Account2 me = SessionManager.getInstance().getConfig();
        sendButton.setEnabled(false);
        BinderService.getInstance().getGroupApi().contactUs(DomainConfig.getInstance().getDomain(),
                me.getEmail(), me.getName(), message, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        if (getView() == null) {
                            return;
                        }
                        messageEdit.setText(null);
                        sendButton.setEnabled(true);
                        resultText.setText(StringRes.support_message_sent);
                    }

                    @Override
                    public void onError3(int code, String msg) {
                        if (getView() == null) {
                            return;
                        }
                        sendButton.setEnabled(true);
                        resultText.setText(StringRes.support_message_failed);
                    }
                });
    }
}

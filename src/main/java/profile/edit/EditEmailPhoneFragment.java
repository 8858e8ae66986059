package profile.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.util.PhoneFormatter;

/**
 * Changes the signed-in user's email ("arg_edit_type" 0, "arg_email") or phone number (1,
 * "arg_phone"). A saved change finishes the activity with RESULT_OK and the edit type.
 */
public class EditEmailPhoneFragment extends Fragment {
    private EditText valueField;
    private TextView errorText;

    private int editType() {
        return getArguments() == null ? 0 : getArguments().getInt("arg_edit_type", 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.i_fragment_edit_email_phone, container, false);
        valueField = view.findViewById(IdRes.edit_value);
        errorText = view.findViewById(IdRes.tv_error);
        boolean email = editType() == 0;
        valueField.setHint(email ? StringRes.i_edit_email_hint : StringRes.i_edit_phone_hint);
        requireActivity().setTitle(email ? StringRes.i_edit_email_title : StringRes.i_edit_phone_title);
        if (getArguments() != null) {
            valueField.setText(getArguments().getString(email ? "arg_email" : "arg_phone"));
        }
        view.findViewById(IdRes.btn_save).setOnClickListener(v -> save());
        return view;
    }

    private void save() {
        final int type = editType();
        String value = valueField.getText().toString().trim();
        boolean valid = type == 0 ? Patterns.EMAIL_ADDRESS.matcher(value).matches()
                : !TextUtils.isEmpty(value) && Patterns.PHONE.matcher(value).matches();
        if (!valid) {
            errorText.setText(type == 0 ? StringRes.i_edit_email_invalid : StringRes.i_edit_phone_invalid);
            return;
        }
        errorText.setText(null);
        SessionManager.getInstance().updateEntry(null, null, null, type == 0 ? value : null,
                type == 0 ? null : PhoneFormatter.toE164(value), null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("arg_edit_type", type));
                            activity.finish();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (errorText != null) {
                            errorText.setText(message);
                        }
                    }
                });
    }
}

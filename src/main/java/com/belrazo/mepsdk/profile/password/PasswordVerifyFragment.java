package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talmelor.summitven.R;

/** Takes the verification code sent to an email or phone, and hands it to the callback. */
public class PasswordVerifyFragment extends Fragment {
    public static final String TAG = "PasswordVerifyFragment";

    public interface VerifyCallback {
        void onCodeEntered(String account, String verificationCode, boolean byPhone);
    }

    private VerifyCallback callback;

    public static PasswordVerifyFragment newEmailInstance(String domain, String email, String userId, int purpose,
                                                          boolean skippable, VerifyCallback callback) {
        return newInstance(email, false, callback);
    }

    public static PasswordVerifyFragment newPhoneInstance(String domain, String phone, String userId, int purpose,
                                                          boolean skippable, VerifyCallback callback) {
        return newInstance(phone, true, callback);
    }

    private static PasswordVerifyFragment newInstance(String account, boolean byPhone, VerifyCallback callback) {
        PasswordVerifyFragment fragment = new PasswordVerifyFragment();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putBoolean("by_phone", byPhone);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        // the screen's bar: the activity's title, and back
        Toolbar bar = new Toolbar(inflater.getContext());
        bar.setTitle(requireActivity().getTitle());
        TypedValue up = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.homeAsUpIndicator, up, true);
        bar.setNavigationIcon(up.resourceId);
        bar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        TextView sentTo = new TextView(inflater.getContext());
        sentTo.setText(getString(R.string.We_just_sent_a_verification_code_to_your_email, requireArguments().getString("account")));
        EditText code = new EditText(inflater.getContext());
        code.setId(R.id.verify_code_view);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setHint(R.string.verification_code_hint);
        Button next = new Button(inflater.getContext());
        next.setId(R.id.btn_continue);
        next.setText(R.string.OK);
        next.setOnClickListener(v -> {
            String typed = code.getText().toString().trim();
            if (!TextUtils.isEmpty(typed) && callback != null) {
                callback.onCodeEntered(requireArguments().getString("account"), typed, requireArguments().getBoolean("by_phone"));
            }
        });
        root.addView(bar);
        root.addView(sentTo);
        root.addView(code);
        root.addView(next);
        return root;
    }
}

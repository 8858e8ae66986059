package com.belrazo.mepwl.twofa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepwl.login.LoginData;
import com.talmelor.summitven.R;

import app.common.PendingTask;
import app.twofa.TwoFactorFragment;
import app.twofa.VerificationView;
import app.twofa.VerifyVerificationCodeFragment;

/** Two-factor sign-in: pick where the code goes (TwoFactorFragment), then type it in. */
public class TwoFAActivity extends AppCompatActivity implements VerificationView {

    public static Intent createIntent(Context context, LoginData loginData, String email, String phone, String userId,
                                      PendingTask pendingTask) {
        return new Intent(context, TwoFAActivity.class).putExtra("login_data", loginData).putExtra("user_id", userId)
                .putExtra("displayed_email", email).putExtra("displayed_phone_number", phone).putExtra("pending_task", pendingTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, TwoFactorFragment.Companion.newInstance(extras())).commit();
        }
    }

    private Bundle extras() {
        Bundle extras = getIntent().getExtras();
        return extras != null ? new Bundle(extras) : new Bundle();
    }

    @Override
    public void showCodeSent(boolean codeSent, boolean verifyByEmail) {
        if (!codeSent) {
            return;
        }
        Bundle args = extras();
        args.remove(verifyByEmail ? "displayed_phone_number" : "displayed_email");
        LoginData loginData = args.getParcelable("login_data");
        if (loginData != null) {
            loginData.setSessionId(verifyByEmail ? "email" : "sms");
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, VerifyVerificationCodeFragment.newInstance(600, loginData, null, args))
                .addToBackStack(null).commit();
    }
}

package com.belrazo.mepwl.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talmelor.summitven.R;

import app.config.AppServices;
import app.contactus.ContactUsFragment;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/** Asks the service to send a password-reset link to the email typed, for the portal given. */
public class ForgotPasswordActivity extends AppCompatActivity {
    private static final String ARG_DOMAIN = "domain";

    public static Intent createIntent(Context context, String domain) {
        return new Intent(context, ForgotPasswordActivity.class).putExtra(ARG_DOMAIN, domain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wl_activity_forgot_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        EditText email = findViewById(R.id.et_forgot_password_email);
        TextView result = findViewById(R.id.tv_forgot_password_result);
        findViewById(R.id.btn_forgot_password_send).setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                result.setText(R.string.Required_field);
                return;
            }
            ApiResponse r = ClientFactory.getApiClient().send(new ApiRequest("RESET_PASSWORD").addParam("email", address)
                    .addParam("domain", getIntent().getStringExtra(ARG_DOMAIN)), null);
            result.setText(r.isSuccess() ? getString(R.string.wl_reset_link_sent, address) : r.getErrorMessage());
        });
        // still no way in: write to the portal's support (contact us comes back here once sent)
        findViewById(R.id.btn_forgot_password_contact_us).setOnClickListener(v -> {
            AppServices.setForgotPasswordFlow(true);
            startActivity(new Intent(this, ContactUs.class).putExtra(ARG_DOMAIN, getIntent().getStringExtra(ARG_DOMAIN)));
        });
    }

    /** The title bar's back arrow leaves the screen. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Contact us (ContactUsFragment) for the portal given. */
    public static class ContactUs extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                        ContactUsFragment.newInstance(getIntent().getStringExtra(ARG_DOMAIN))).commit();
            }
        }
    }
}

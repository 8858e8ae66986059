package com.belrazo.mepsdk.profile.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import base.BaseActivity;

/**
 * Sets or changes the signed-in person's password. Opened with 2000 when the account has a
 * password (the current one is asked for), with 1000 when it has none yet (set a first one).
 * The new password is typed twice and needs 8 characters or more.
 */
public class ChangePasswordActivity extends BaseActivity {
    public static final int MODE_SET = 1000;
    public static final int MODE_CHANGE = 2000;
    static final int MIN_LENGTH = 8;
    private static final String EXTRA_MODE = "password_mode";

    private EditText oldEdit;
    private EditText newEdit;
    private EditText confirmEdit;
    private TextView resultText;
    private Button saveButton;
    private int mode;

    public static Intent createIntent(Context context, int mode) {
        return new Intent(context, ChangePasswordActivity.class).putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.i_activity_change_password);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_CHANGE);
        oldEdit = findViewById(IdRes.password_old);
        newEdit = findViewById(IdRes.password_new);
        confirmEdit = findViewById(IdRes.password_confirm);
        resultText = findViewById(IdRes.password_result);
        saveButton = findViewById(IdRes.password_save);
        oldEdit.setVisibility(mode == MODE_SET ? View.GONE : View.VISIBLE);
        setTitle(mode == MODE_SET ? StringRes.password_set_title : StringRes.password_change_title);
        saveButton.setOnClickListener(v -> save());
    }

    private void save() {
        String next = newEdit.getText().toString();
        if (next.length() < MIN_LENGTH) {
            resultText.setText(StringRes.password_too_short);
            return;
        }
        if (!next.equals(confirmEdit.getText().toString())) {
            resultText.setText(StringRes.password_mismatch);
            return;
        }
        ApiRequest req = new ApiRequest("CHANGE_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        if (mode != MODE_SET) {
            req.addParam("old_password", oldEdit.getText().toString());
        }
        req.addParam("new_password", next);
        saveButton.setEnabled(false);
        ClientFactory.getApiClient().send(req, (resp, id) -> runOnUiThread(() -> {
            saveButton.setEnabled(true);
            if (resp.isSuccess()) {
                resultText.setText(StringRes.password_changed);
                setResult(RESULT_OK);
                finish();
            } else if (resp.getErrorCode() == 401) {
                resultText.setText(StringRes.password_wrong_current);
            } else {
                resultText.setText(StringRes.password_change_failed);
            }
        }));
    }
}

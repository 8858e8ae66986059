package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.talmelor.summitven.R;

import app.protocol.ResponseData;

/**
 * A password field that checks what is typed against the portal's password rules (minimum length,
 * and whether a digit, an upper-case, a lower-case or a special character is required).
 */
public class MXPasswordView extends LinearLayout {
    private final TextInputLayout layout;
    private final TextInputEditText edit;
    private int minLength = 8;
    private boolean needDigit;
    private boolean needUpper;
    private boolean needLower;
    private boolean needSpecial;

    public MXPasswordView(Context context) {
        this(context, null);
    }

    public MXPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        layout = new TextInputLayout(context);
        edit = new TextInputEditText(layout.getContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The portal's rules, as the service sends them; null keeps the current ones. */
    public void setPasswordRuleVos(ResponseData rules) {
        if (rules == null) {
            return;
        }
        if (rules.has("min_length")) {
            minLength = rules.getInt("min_length");
        }
        needDigit = rules.getBoolean("require_digit");
        needUpper = rules.getBoolean("require_uppercase");
        needLower = rules.getBoolean("require_lowercase");
        needSpecial = rules.getBoolean("require_special");
    }

    public String getPassword() {
        return edit.getText() == null ? "" : edit.getText().toString();
    }

    public boolean isValid(String password) {
        if (password == null || password.length() < minLength) {
            return false;
        }
        boolean digit = false, upper = false, lower = false, special = false;
        for (char c : password.toCharArray()) {
            digit |= Character.isDigit(c);
            upper |= Character.isUpperCase(c);
            lower |= Character.isLowerCase(c);
            special |= !Character.isLetterOrDigit(c);
        }
        return (!needDigit || digit) && (!needUpper || upper) && (!needLower || lower) && (!needSpecial || special);
    }

    public boolean checkPassword(String password) {
        return isValid(password);
    }

    /** Shows (or hides) what the password must be. */
    public void showError(boolean show) {
        layout.setError(show ? getContext().getString(R.string.wl_password_rule, minLength) : null);
    }

    public void showValidationError(boolean show) {
        showError(show);
    }

    public void clearError() {
        showError(false);
    }

    public void resetValidation() {
        clearError();
    }

    public void setHintText(String hint) {
        layout.setHint(hint);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        edit.setOnEditorActionListener(listener);
    }

    public void setPasswordVisibilityToggleEnabled(boolean enabled) {
        layout.setEndIconMode(enabled ? TextInputLayout.END_ICON_PASSWORD_TOGGLE : TextInputLayout.END_ICON_NONE);
    }
}

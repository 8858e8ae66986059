package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.talmelor.summitven.R;

/**
 * Entry for a numeric verification code of a fixed number of digits (6). Reports every change of
 * the code with its old and new text, and the focus of its input.
 */
public class MXVerifyCodeView extends LinearLayout {
    private static final int DIGITS = 6;

    public interface OnCodeChangeListener {
        void onCodeChanged(String oldText, String newText);
    }

    public interface OnChildFocusChangeListener {
        void onFocusChanged(boolean hasFocus);
    }

    private final EditText input;
    private OnCodeChangeListener codeChangeListener;
    private OnChildFocusChangeListener focusChangeListener;
    private String lastText = "";
    private boolean errorEnabled;

    public MXVerifyCodeView(Context context) {
        this(context, null);
    }

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DIGITS)});
        input.setGravity(Gravity.CENTER);
        input.setLetterSpacing(0.5f);
        input.setTextSize(24);
        input.setHint(R.string.verification_code_hint);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String old = lastText;
                lastText = s.toString();
                if (codeChangeListener != null && !old.equals(lastText)) {
                    codeChangeListener.onCodeChanged(old, lastText);
                }
            }
        });
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (focusChangeListener != null) {
                focusChangeListener.onFocusChanged(hasFocus);
            }
        });
    }

    /** The number of digits a complete code has. */
    public int getmEtNumber() {
        return DIGITS;
    }

    public String getCode() {
        return lastText;
    }

    public void clearCode() {
        input.setText("");
    }

    public boolean isInputFocused() {
        return input.hasFocus();
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    public void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
        input.setTextColor(enabled ? 0xFFD32F2F : 0xFF212121);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        input.setEnabled(enabled);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        input.setFocusable(focusable);
        input.setFocusableInTouchMode(focusable);
    }

    public void setOnCodeChangeListener(OnCodeChangeListener listener) {
        codeChangeListener = listener;
    }

    public void setOnChildFocusChangeListener(OnChildFocusChangeListener listener) {
        focusChangeListener = listener;
    }
}

package com.belrazo.mepsdk.widget.country;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.config.StringRes;
import phone.PhoneNumber;

/**
 * A phone number field: the country calling code and the national number side by side. Tells its
 * watcher each edit as a {@link PhoneNumber} and gives the number in E.164 form.
 */
public class EditPhoneNumberView extends LinearLayout {
    /** Two-digit country calling codes; 1 and 7 are one digit, all others three (codes are prefix-free). */
    private static final Set<String> TWO_DIGIT_CODES = new HashSet<>(Arrays.asList(
            "20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46", "47",
            "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65",
            "66", "81", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98"));

    public interface PhoneNumberWatcher {
        void onPhoneNumberChanged(PhoneNumber phoneNumber);
    }

    private final EditText countryCodeView;
    private final EditText numberView;
    private PhoneNumberWatcher watcher;
    private FragmentManager fragmentManager;

    public EditPhoneNumberView(Context context) {
        this(context, null);
    }

    public EditPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        countryCodeView = new EditText(context);
        countryCodeView.setInputType(InputType.TYPE_CLASS_PHONE);
        countryCodeView.setText("+1");
        numberView = new EditText(context);
        numberView.setInputType(InputType.TYPE_CLASS_PHONE);
        numberView.setHint(StringRes.phone_number_hint);
        addView(countryCodeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(numberView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextWatcher notify = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (watcher != null) {
                    watcher.onPhoneNumberChanged(getPhoneNumber());
                }
            }
        };
        countryCodeView.addTextChangedListener(notify);
        numberView.addTextChangedListener(notify);
    }

    /** The host's fragment manager, kept for a country picker; the calling code is typed for now. */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setPhoneNumberWatcher(PhoneNumberWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        countryCodeView.setEnabled(enabled);
        numberView.setEnabled(enabled);
    }

    public void setErrorEnabled(boolean enabled) {
        numberView.setError(enabled ? getContext().getString(StringRes.phone_number_invalid) : null);
    }

    /** Fills both fields from an E.164 number ("+" then the calling code and national number). */
    public void setE164PhoneNumber(String e164) {
        if (TextUtils.isEmpty(e164)) {
            return;
        }
        String digits = e164.replaceAll("[^0-9]", "");
        int codeLength = codeLength(digits);
        countryCodeView.setText("+" + digits.substring(0, Math.min(codeLength, digits.length())));
        numberView.setText(digits.length() > codeLength ? digits.substring(codeLength) : "");
    }

    public PhoneNumber getPhoneNumber() {
        String code = countryCodeView.getText().toString().replaceAll("[^0-9]", "");
        int cc = code.isEmpty() || code.length() > 3 ? 0 : Integer.parseInt(code);
        return new PhoneNumber(cc, numberView.getText().toString());
    }

    /** The number in E.164 form, or "" while it is not a valid number. */
    public String getE164Number() {
        return isValidNumber() ? getPhoneNumber().getE164() : "";
    }

    /** A calling code of the right length and a national number that keeps E.164's 15 digits. */
    public boolean isValidNumber() {
        PhoneNumber number = getPhoneNumber();
        if (number.getCountryCode() <= 0) {
            return false;
        }
        String code = String.valueOf(number.getCountryCode());
        if (codeLength(code) != code.length()) {
            return false;
        }
        int national = number.getNationalNumber().length();
        return national >= 4 && code.length() + national <= 15;
    }

    public boolean isPhoneNumberValid() {
        return isValidNumber();
    }

    static int codeLength(String digits) {
        if (digits.startsWith("1") || digits.startsWith("7")) {
            return 1;
        }
        if (digits.length() >= 2 && TWO_DIGIT_CODES.contains(digits.substring(0, 2))) {
            return 2;
        }
        return 3;
    }
}

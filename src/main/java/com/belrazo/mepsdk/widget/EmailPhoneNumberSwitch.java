package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.talmelor.summitven.R;

/**
 * The "use phone number / use email" link under a sign-in field. It keeps which of the two is
 * selected, shows the label for switching to the other, and tells its listener on every change.
 * Clicks are handled by the screen, which sets the new selection.
 */
public class EmailPhoneNumberSwitch extends AppCompatTextView {

    public interface OnSelectedListener {
        void onSelected(boolean isPhoneNumber);
    }

    private boolean phoneNumberSelected;
    private OnSelectedListener listener;

    public EmailPhoneNumberSwitch(Context context) {
        this(context, null);
    }

    public EmailPhoneNumberSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateLabel();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    public boolean isPhoneNumberSelected() {
        return phoneNumberSelected;
    }

    public boolean isPhoneSelected() {
        return phoneNumberSelected;
    }

    public void setPhoneSelected(boolean selected) {
        setPhoneNumberSelected(selected);
    }

    public void selectPhoneNumber(boolean selected) {
        setPhoneNumberSelected(selected);
    }

    public void setPhoneNumberSelected(boolean selected) {
        phoneNumberSelected = selected;
        updateLabel();
        if (listener != null) {
            listener.onSelected(selected);
        }
    }

    private void updateLabel() {
        setText(phoneNumberSelected ? R.string.wl_use_email_instead : R.string.wl_use_phone_number_instead);
    }
}

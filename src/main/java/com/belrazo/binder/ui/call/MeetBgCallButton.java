package com.belrazo.binder.ui.call;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

/** The call button on the meet's background (the dial-in call): an icon and a label. */
public class MeetBgCallButton extends MaterialButton {
    public MeetBgCallButton(Context context) {
        super(context);
    }

    public MeetBgCallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The icon, by drawable resource. */
    public void setIcon(int iconRes) {
        setIconResource(iconRes);
    }
}

package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A tappable profile row showing one title (such as "Change password"). */
public class MXProfileItemView2 extends AppCompatTextView {
    public MXProfileItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleMaxLines(int lines) {
        setMaxLines(lines);
    }

    public CharSequence getTitle() {
        return getText();
    }

    public void setTitle(CharSequence title) {
        setText(title);
    }
}

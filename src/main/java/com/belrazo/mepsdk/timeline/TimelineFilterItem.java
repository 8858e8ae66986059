package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * One option of the timeline filter screen: a label (the layout's android:text) and a check box.
 * Checking or unchecking, from code or by the user, reports to the OnCheckedChangeListener.
 */
public class TimelineFilterItem extends LinearLayout {

    private final TextView labelView;
    private final MaterialCheckBox checkBox;

    public TimelineFilterItem(Context context) {
        this(context, null);
    }

    public TimelineFilterItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        labelView = new TextView(context);
        addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        checkBox = new MaterialCheckBox(context);
        // The whole row toggles; the box only shows the state.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            labelView.setText(a.getText(0));
            a.recycle();
        }
    }

    public void setText(CharSequence text) {
        labelView.setText(text);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }
}

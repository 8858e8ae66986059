package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/** The empty state of a list: a title and an explanation under it (hidden when empty). */
public class MXNoDataView extends LinearLayout {

    private final TextView titleView;
    private final TextView infoView;

    public MXNoDataView(Context context) {
        this(context, null);
    }

    public MXNoDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextAppearance(android.R.style.TextAppearance_Medium);
        infoView = new TextView(context);
        infoView.setGravity(Gravity.CENTER);
        addView(titleView);
        addView(infoView);
        setTitle(null);
        setInfo(null);
    }

    public void setTitle(@Nullable CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    public void setInfo(@Nullable CharSequence info) {
        infoView.setText(info);
        infoView.setVisibility(TextUtils.isEmpty(info) ? GONE : VISIBLE);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public CharSequence getInfo() {
        return infoView.getText();
    }
}

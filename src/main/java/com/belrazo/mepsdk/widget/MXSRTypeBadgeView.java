package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The badge naming a service request's channel: its text on a rounded pill tinted with the
 * channel's colour (a light fill and the full colour for text and border).
 */
public class MXSRTypeBadgeView extends AppCompatTextView {
    private final GradientDrawable background = new GradientDrawable();
    private int typeColor = Color.GRAY;

    public MXSRTypeBadgeView(Context context) {
        this(context, null);
    }

    public MXSRTypeBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        background.setCornerRadius(10 * density);
        int padH = (int) (6 * density);
        int padV = (int) (2 * density);
        setPadding(padH, padV, padH, padV);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setSingleLine(true);
        setBackground(background);
        setTypeColor(typeColor);
    }

    public void setTypeColor(int color) {
        typeColor = color;
        float density = getResources().getDisplayMetrics().density;
        background.setColor(Color.argb(0x26, Color.red(color), Color.green(color), Color.blue(color)));
        background.setStroke(Math.max(1, (int) density), color);
        setTextColor(color);
        invalidate();
    }
}

/*
 * Rounded badge that shows a count capped at "99+" and hides itself while hideOnNull is true and
 * its text is null, empty or "0". The constructor calls readAttributes before applyDefaults
 * because applyDefaults reads cornerRadius. applyDefaults sets bold 11dp centred text and a height
 * and minimum width of at least 19dp. It also sets the count to 0, so a new badge starts hidden.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import config.BadgeStyleable;
import app.config.ColorRes;
import app.config.ColorRes2;

import color.ColorUtils2;

public class BadgeView extends AppCompatTextView {
    public BadgeView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        applyDefaults();
    }

    /**
     * Rounds to the nearest pixel, e.g. 19dp at density 2.625: 49.875 + 0.5 = 50.375, truncated to
     * 50.
     */
    private int dpToPx(final float dp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) ((dp * scale) + 0.5f);
    }

    private void applyDefaults() {
        Integer backgroundColor = ColorUtils2.getColor(this, ColorRes.badgeTextColor);
        setTextColor(backgroundColor);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        setGravity(Gravity.CENTER);
        setHideOnNull(true);
        setBadgeCount(0);

        final int paddingPixels = dpToPx(6);
        final int widthPixels = dpToPx(11) + paddingPixels;
        // The size is the larger of 17dp (11dp text plus 6dp padding) and 19dp, each converted
        // separately; at density 2, 34px against 38px gives 38.
        final int diameter = (widthPixels < dpToPx(19)) ? dpToPx(19) : widthPixels;

        setPadding(dpToPx(2), 0, dpToPx(2), 0);
        setHeight(diameter);
        setMinWidth(diameter);
        // A value of -1 means no corner attribute was read; the fallback passes diameter / 2 as a
        // dp value, so it is scaled again, e.g. 38 / 2 = 19 becomes 38px at density 2.
        if (cornerRadius != -1) {
            // cornerRadius is read in pixels, so it is converted back to dp for setBadgeBackground.
            final float cornerRadiusDp = cornerRadius / getContext().getResources().getDisplayMetrics().density;
            setBadgeBackground(cornerRadiusDp,
                    ContextCompat.getColor(getContext(), ColorRes2.badgeBackgroundColor));
        } else {
            setBadgeBackground(diameter * 1.0F / 2, ContextCompat.getColor(getContext(), ColorRes2.badgeBackgroundColor));
        }
    }

    public void setBadgeBackground(float roundStyle, int backgroundColor) {
        final int pixels = dpToPx(roundStyle);
        // The same radius fills all eight entries, an x and y value for each of the four corners.
        float[] outerRadii = new float[]{pixels, pixels, pixels, pixels, pixels, pixels, pixels, pixels};
        RoundRectShape r = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable bgDrawable = new ShapeDrawable(r);
        bgDrawable.getPaint().setColor(backgroundColor);
        super.setBackgroundDrawable(bgDrawable);
    }

    private boolean hideOnNull = true;

    public void setHideOnNull(final boolean hide) {
        hideOnNull = hide;
        // Re-setting the current text reapplies the visibility rule under the new flag.
        setText(getText());
    }

    public boolean isHideOnNull() {
        return hideOnNull;
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // The "0" check makes a zero count hide the badge, just like empty text.
        if (isHideOnNull() && (text == null || text.length() == 0 || text.toString().equalsIgnoreCase("0"))) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }

        super.setText(text, type);
    }

    private int badgeCount;

    private void setBadgeText(int value, int maxValue) {
        // The raw value is kept even above the cap, e.g. 150 is stored as 150 but shown as "99+".
        this.badgeCount = value;

        if (value > maxValue) {
            setText(String.format("%s+", maxValue));
        } else {
            setText(String.valueOf(value));
        }
    }

    public void setBadgeCount(int value) {
        // 99 is the display cap; any larger value is shown as "99+".
        setBadgeText(value, 99);
    }

    public Integer getBadgeCount() {
        return badgeCount;
    }

    private float cornerRadius = -1;

    protected void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, BadgeStyleable.ATTRIBUTES);

            // getDimension returns pixels; the -1 default marks an absent attribute.
            cornerRadius = a.getDimension(BadgeStyleable.CORNER_RADIUS, -1);

            a.recycle();
        }
    }
}

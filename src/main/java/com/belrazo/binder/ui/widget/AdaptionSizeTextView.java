package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * <PRE>
 * AdaptionSizeTextView is a TextView which can adjust the font size automatically according with the width:
 *
 *      - Decrease the font size, if need to display more texts.
 *        But will not set font size which is smaller than the MINIAL_TEXT_SIZE(15)
 *
 * </PRE>
 */
public class AdaptionSizeTextView extends AppCompatTextView {
    // The minimal font size is 15.
    private static final float MINIAL_TEXT_SIZE = 15f;

    /**
     * Read once in the constructor, in pixels. It is restored whenever the text changes.
     */
    private float originalTextSize;
    private CharSequence lastText;
    private float currentTextSize;

    private Paint paint;

    /**
     * Constructor
     *
     * @param context The {@link android.content.Context} the view is running in, through which it can
     *                access the current theme, resources, {@link android.content.SharedPreferences}, etc.
     */
    public AdaptionSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        saveOriginalTextSize();
    }

    /**
     * Fit the text to the view, to adjust the font size.
     *
     * @param text             The text to be drawn.
     * @param textViewMeasureW The width of the TextView's measure
     */
    private void fitTextToWidth(String text, int textViewMeasureW) {

        // Null text or a zero width leaves the size unchanged.
        if (text == null || textViewMeasureW <= 0) {
            return;
        }

        //-----------------------------------------------------
        // Adjust the font size to fit the TextView's width
        //-----------------------------------------------------
        int availableWidth = 0;
        int width = 0;
        Rect rect;

        // A copy of the paint is used so that trial sizes never change the view's own paint.
        paint = new Paint();
        paint.set(super.getPaint());

        width = super.getWidth();
        int padding = super.getPaddingLeft() + super.getPaddingRight();
        // Width comes from getWidth(); the parameter only feeds the check above. For example,
        // width 200 with padding 20 gives 180.
        availableWidth = width - padding;

        rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        width = rect.width();

        // Get the true font size
        this.currentTextSize = super.getTextSize();

        // Will reserve 10 pixels for display.
        // Decrease the font size while the width of text is larger than W of TextView's.
        int reserve = 10;
        // Shrinks 1 px at a time until the text fits with 10 px to spare, or the size is at or
        // below 15. With 180 available, the loop runs while the text is wider than 170. A size
        // already below 15 is kept.
        while ((width > (availableWidth - reserve)) && (this.currentTextSize > MINIAL_TEXT_SIZE)) {
            this.currentTextSize = this.currentTextSize - 1;

            paint.setTextSize(this.currentTextSize);
            paint.getTextBounds(text, 0, text.length(), rect);
            width = rect.width();
        }

        // setTextSize's unit: TypedValue.COMPLEX_UNIT_PX -> pixel
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Check if the text is changed...
        if (TextUtils.equals(this.lastText, getText()) == false) {
            this.lastText = getText();

            // Reset the textsize to origianl textsize
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.originalTextSize);
        }

        // Runs on every draw and starts from the current size, so the size only shrinks until the
        // text changes.
        fitTextToWidth(this.lastText.toString(), super.getWidth());
    }

    /**
     * Save the original font size of TextView's.
     */
    private void saveOriginalTextSize() {
        this.originalTextSize = super.getTextSize();
    }
}

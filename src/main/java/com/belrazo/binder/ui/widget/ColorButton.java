package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * A colour swatch: a filled circle of its colour, ringed when selected. It observes the stroke
 * size of the current tool and draws the dot that large (capped by the view), so the swatch
 * previews the stroke.
 */
public class ColorButton extends View implements Observer {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int filledColor;
    private int strokeSize;

    public ColorButton(Context context) {
        this(context, null);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        wordPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
    }

    public int getFilledColor() {
        return filledColor;
    }

    public void setFilledColor(int color) {
        filledColor = color;
        fillPaint.setColor(color);
        ringPaint.setColor(color);
        invalidate();
    }

    public int getStrokeSize() {
        return strokeSize;
    }

    public void setStrokeSize(int size) {
        strokeSize = size;
        invalidate();
    }

    @Override
    public void update(Observable observable, Object size) {
        if (size instanceof Integer) {
            strokeSize = (Integer) size;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // a swatch that does something (its description says what) shows that word beside the dot
        CharSequence word = getContentDescription();
        float cx = word != null ? getHeight() / 2f : getWidth() / 2f;
        float cy = getHeight() / 2f;
        float max = Math.min(cx, cy) - ringPaint.getStrokeWidth() * 2;
        float radius = strokeSize > 0 ? Math.min(max, strokeSize / 2f + ringPaint.getStrokeWidth()) : max;
        canvas.drawCircle(cx, cy, Math.max(radius, 1), fillPaint);
        if (isSelected()) {
            canvas.drawCircle(cx, cy, max + ringPaint.getStrokeWidth(), ringPaint);
        }
        if (word != null) {
            canvas.drawText(word.toString(), 2 * cx, cy + wordPaint.getTextSize() / 3, wordPaint);
        }
    }
}

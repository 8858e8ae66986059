package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar that shows how far a multi-step action has got: progressNum of maxNum steps, drawn as a
 * filled share of the width.
 */
public class TransactionProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int maxNum;
    private float progressNum;

    public TransactionProgressView(Context context) {
        this(context, null);
    }

    public TransactionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.LTGRAY);
        fillPaint.setColor(Color.rgb(0x1f, 0x6f, 0xd1));
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = Math.max(0, maxNum);
        invalidate();
    }

    public void setProgressNum(float progressNum) {
        this.progressNum = Math.max(0f, progressNum);
        invalidate();
    }

    /** The filled share, 0..1; nothing is filled while there are no steps. */
    public float getFraction() {
        if (maxNum <= 0) {
            return 0f;
        }
        return Math.min(1f, progressNum / maxNum);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float radius = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        rect.set(left, top, left + (right - left) * getFraction(), bottom);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }
}

package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of segments, one for each member of a step group, with the finished ones filled. The
 * state picks the fill colour: 100 all done, 200 in progress, 300 not started.
 */
public class MXGroupStepsProgressView extends View {
    public static final int STATE_COMPLETED = 100;
    public static final int STATE_IN_PROGRESS = 200;
    public static final int STATE_NOT_STARTED = 300;

    private static final int GAP_DP = 2;

    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF segment = new RectF();
    private int progress;
    private int total;
    private int state = STATE_IN_PROGRESS;

    public MXGroupStepsProgressView(Context context) {
        this(context, null);
    }

    public MXGroupStepsProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        restPaint.setColor(Color.LTGRAY);
        applyState();
    }

    /** {@code progress} of {@code total} segments are filled; values are clamped to the total. */
    public void setProgress(int progress, int total) {
        this.total = Math.max(0, total);
        this.progress = Math.max(0, Math.min(progress, this.total));
        invalidate();
    }

    public void setState(int state) {
        this.state = state;
        applyState();
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public int getState() {
        return state;
    }

    private void applyState() {
        switch (state) {
            case STATE_COMPLETED:
                donePaint.setColor(Color.rgb(0x2e, 0x9e, 0x5b));
                break;
            case STATE_NOT_STARTED:
                donePaint.setColor(Color.GRAY);
                break;
            default:
                donePaint.setColor(Color.rgb(0x1f, 0x6f, 0xd1));
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (total <= 0) {
            return;
        }
        float gap = GAP_DP * getResources().getDisplayMetrics().density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float segWidth = (width - gap * (total - 1)) / total;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float radius = (bottom - top) / 2f;
        for (int i = 0; i < total; i++) {
            float left = getPaddingLeft() + i * (segWidth + gap);
            segment.set(left, top, left + segWidth, bottom);
            canvas.drawRoundRect(segment, radius, radius, i < progress ? donePaint : restPaint);
        }
    }
}

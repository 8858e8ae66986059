package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a rectangle the user drags over a page (kept inside the bounds given), and tells the
 * listener when a selection is made (to offer clipping it) or started again.
 */
public class ClipOverlay extends View {

    public interface OnRectSelectedListener {
        void showClipPopup(Rect bounds);

        void dismissPopup();
    }

    /** The size of the selection's corner handles, in pixels. */
    public final int handleSize;
    private final Paint paint = new Paint();
    private final Rect selection = new Rect();
    private Rect bounds = new Rect();
    private OnRectSelectedListener listener;
    private boolean selecting;

    public ClipOverlay(Context context) {
        super(context);
        handleSize = (int) (24 * context.getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(handleSize / 8f);
        paint.setColor(Color.BLUE);
    }

    public void setOnRectSelectedListener(OnRectSelectedListener listener) {
        this.listener = listener;
    }

    public void setBounds(Rect bounds) {
        this.bounds = new Rect(bounds);
    }

    public void startSelection() {
        selecting = true;
        selection.setEmpty();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!selecting) {
            return false;
        }
        int x = Math.max(bounds.left, Math.min(bounds.right, (int) event.getX()));
        int y = Math.max(bounds.top, Math.min(bounds.bottom, (int) event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selection.set(x, y, x, y);
                if (listener != null) {
                    listener.dismissPopup();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                selection.right = x;
                selection.bottom = y;
                break;
            case MotionEvent.ACTION_UP:
                selection.right = x;
                selection.bottom = y;
                if (listener != null && selection.width() != 0 && selection.height() != 0) {
                    Rect clip = new Rect(selection);
                    clip.sort();
                    listener.showClipPopup(clip);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!selection.isEmpty() || selection.width() != 0) {
            canvas.drawRect(Math.min(selection.left, selection.right), Math.min(selection.top, selection.bottom),
                    Math.max(selection.left, selection.right), Math.max(selection.top, selection.bottom), paint);
        }
    }
}

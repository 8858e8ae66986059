package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A page's preview with the mark of a position comment on it: the page image fitted into the view
 * (turned by the page's rotation), and a numbered dot at the comment's point, given in page
 * coordinates.
 */
public class PositionCommentPreview extends AppCompatImageView {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap page;
    private int index;
    private int pageWidth;
    private int pageHeight;
    private int pointX;
    private int pointY;
    private long rotate;

    public PositionCommentPreview(Context context) {
        this(context, null);
    }

    public PositionCommentPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(0xffe53935);
        numberPaint.setColor(Color.WHITE);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    /** Shows the image at path (a page thumbnail) with the mark. */
    public void showImagePreview(String path, int index, int pageWidth, int pageHeight, int x, int y, long rotate) {
        showBitmapPreview(BitmapFactory.decodeFile(path), index, pageWidth, pageHeight, x, y, rotate);
    }

    public void showBitmapPreview(Bitmap bitmap, int index, int pageWidth, int pageHeight, int x, int y, long rotate) {
        this.page = bitmap;
        this.index = index;
        this.pageWidth = pageWidth > 0 ? pageWidth : (bitmap != null ? bitmap.getWidth() : 0);
        this.pageHeight = pageHeight > 0 ? pageHeight : (bitmap != null ? bitmap.getHeight() : 0);
        this.pointX = x;
        this.pointY = y;
        this.rotate = rotate;
        invalidate();
    }

    /** Maps page coordinates into the view: the page fitted and centred, then turned by its rotation. */
    Matrix pageToView() {
        Matrix m = new Matrix();
        if (pageWidth <= 0 || pageHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            return m;
        }
        boolean sideways = rotate % 180 != 0;
        float w = sideways ? pageHeight : pageWidth;
        float h = sideways ? pageWidth : pageHeight;
        float scale = Math.min(getWidth() / w, getHeight() / h);
        m.postRotate(rotate, pageWidth / 2f, pageHeight / 2f);
        m.postTranslate((w - pageWidth) / 2f, (h - pageHeight) / 2f);
        m.postScale(scale, scale);
        m.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix m = pageToView();
        if (page != null) {
            canvas.save();
            canvas.concat(m);
            canvas.drawBitmap(page, null, new RectF(0, 0, pageWidth, pageHeight), null);
            canvas.restore();
        }
        float[] p = {pointX, pointY};
        m.mapPoints(p);
        float r = numberPaint.getTextSize();
        canvas.drawCircle(p[0], p[1], r, dotPaint);
        canvas.drawText(String.valueOf(index + 1), p[0], p[1] - (numberPaint.descent() + numberPaint.ascent()) / 2, numberPaint);
    }
}

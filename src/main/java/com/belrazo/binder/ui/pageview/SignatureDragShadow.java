/*
 * Builds the drag shadow for a signature field. The label and colour come from the dragged
 * SignFieldView, and the shadow's size comes from that label and the AnnotationManager scale. The
 * drag framework calls onProvideShadowMetrics before onDrawShadow, so shadowWidth and shadowHeight
 * are filled in first and then used for drawing. Text labels get a tinted rounded box with the
 * label centred in it. The signature label instead gets an outlined box with the saved signature
 * image inside.
 */
package com.belrazo.binder.ui.pageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import app.binder.signee.SignFieldView;
import app.config.DimenRes;
import app.config.StringRes;

import annotation.AnnotationManager;

import app.core.AppContext;

class SignatureDragShadow extends View.DragShadowBuilder {
    /**
     * Base stamp size in pixels. Each metrics pass overwrites it with its value scaled by the
     * current zoom.
     */
    private float baseSize;
    /**
     * One matrix is kept and reused; setScale replaces its contents on every metrics pass.
     */
    private Matrix scaleMatrix = new Matrix();
    private String signContent;
    private int signColor;
    private float shadowWidth;
    private float shadowHeight;
    /**
     * Vertical touch position within the dragged view. It is used unscaled as the y of the
     * shadow's touch point.
     */
    private int touchY;

    public SignatureDragShadow(View view, int touchY) {
        super(view);
        this.touchY = touchY;
        // Colour, label and base size are read only from a SignFieldView. For any other view they
        // keep their default values.
        if (view instanceof SignFieldView) {
            SignFieldView signFieldView = (SignFieldView) view;
            signColor = signFieldView.getSignColor();
            signContent = signFieldView.getSignFieldName();
            baseSize = AppContext.getDimenPx(DimenRes.stamp_item_size);
        }
    }

    private Paint createPaint(int color, Paint.Style style) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(style);
        return paint;
    }

    private Paint createStrokePaint() {
        Paint paint = new Paint();
        paint.setColor(signColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // An alpha of 0x7f (127) is roughly half opacity, so the outline looks lighter than the
        // black label text.
        paint.setAlpha(0x7f);
        paint.setStrokeWidth(AppContext.getDimenPx(DimenRes.stamp_stroke_size));
        return paint;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        int radius = AppContext.getDimenPx(DimenRes.stamp_corner_radius);
        // Every label except the signature string is drawn as text. The signature label draws the
        // stored signature image instead.
        if (!signContent.equals(AppContext.getString(StringRes.Signature))) {
            // The box starts 2 pixels in from the left and top. Together with the 3 extra pixels
            // added to the shadow size, this keeps the box edges inside the shadow bitmap.
            RectF rect = new RectF(2.0f, 2.0f, shadowWidth, shadowHeight);
            // withAlpha(0.2f, ...) gives alpha 51 over the field colour. The faint fill is drawn
            // first and the outline goes on top of it.
            canvas.drawRoundRect(rect, radius, radius, createPaint(withAlpha(0.2f, signColor), Paint.Style.FILL));
            canvas.drawRoundRect(rect, radius, radius, createStrokePaint());
            // draw text
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setAntiAlias(true);
            // The text is 30% of the box height, so a 60-pixel box gets 18-pixel text.
            p.setTextSize(shadowHeight * 0.3f);
            p.setTextAlign(Paint.Align.CENTER);
            int x = (int) shadowWidth / 2;
            // Ascent is negative, so subtracting half of descent+ascent centres the glyph box
            // vertically. For example, with height 60, ascent -14 and descent 4: y = 30 - (-5) =
            // 35.
            int y = (int) (shadowHeight / 2 - ((p.descent() + p.ascent()) / 2));
            canvas.drawText(signContent, x, y, p);
        } else {
            RectF rect = new RectF(2.0f, 2.0f, shadowWidth, shadowHeight);
            canvas.drawRoundRect(rect, radius, radius, createStrokePaint());

            // draw signature image
            String signaturePath = AnnotationManager.getInstance().getSignatureFilePath();
            Bitmap bitmap = BitmapFactory.decodeFile(signaturePath);
            // If the signature file is missing or cannot be decoded, only the outline is drawn.
            if (bitmap == null) {
                return;
            }
            Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The target rectangle is inset by stamp_padding on every side. drawBitmap with source
            // and target rectangles stretches the image to fill it, without keeping its aspect
            // ratio.
            Rect canvasRect = new Rect((int) rect.left + AppContext.getDimenPx(DimenRes.stamp_padding),
                    (int) rect.top + AppContext.getDimenPx(DimenRes.stamp_padding),
                    (int) rect.right - AppContext.getDimenPx(DimenRes.stamp_padding),
                    (int) rect.bottom - AppContext.getDimenPx(DimenRes.stamp_padding));
            canvas.drawBitmap(bitmap, bitmapRect, canvasRect, new Paint());
        }
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        float scale = AnnotationManager.getInstance().getScale();
        scaleMatrix.setScale(scale, scale);
        shadowWidth = getView().getWidth();
        shadowHeight = AppContext.getDimenPx(DimenRes.stamp_height);
        // Width depends on the label. Initial and Name are 5 times the stamp height, Dated and
        // Company are 4 times, and every other label, the signature included, is square. For
        // example, with a stamp height of 40, Initial is 200 by 40 before scaling.
        if (signContent.equals(AppContext.getString(StringRes.Initial))) {
            shadowWidth = shadowHeight * 5;
        } else if (signContent.equals(AppContext.getString(StringRes.Dated))) {
            shadowWidth = shadowHeight * 4;
        } else if (signContent.equals(AppContext.getString(StringRes.Name))) {
            shadowWidth = shadowHeight * 5;
        } else if (signContent.equals(AppContext.getString(StringRes.Company))) {
            shadowWidth = shadowHeight * 4;
        } else {
            shadowWidth = shadowHeight;
        }
        // The array holds two points, (width, height) and (baseSize, baseSize), so a single
        // mapPoints call scales all three values in place. With scale 1.5, (200, 40) becomes (300,
        // 60).
        float[] topLeft = new float[4];
        topLeft[0] = shadowWidth;
        topLeft[1] = shadowHeight;
        topLeft[2] = baseSize;
        topLeft[3] = baseSize;
        scaleMatrix.mapPoints(topLeft);
        shadowWidth = topLeft[0];
        shadowHeight = topLeft[1];
        baseSize = topLeft[2];

        // Three pixels are added in each direction, so 300 by 60 becomes a 303 by 63 shadow.
        shadowSize.set((int) shadowWidth + 3, (int) shadowHeight + 3);

        // The touch point is centred horizontally (150 in the example), while y stays at the
        // unscaled touchY.
        shadowTouchPoint.set((int) shadowWidth / 2, touchY);
    }

    /**
     * Clamps alpha*255 to 0..255, puts it in the top byte and keeps the colour's lower 24 RGB
     * bits. For example, 0.2 gives 51 (0x33), and 1.5 clamps to 255.
     */
    private int withAlpha(float alpha, int color) {
        int constrained = Math.min(255, Math.max(0, (int) (alpha * 255F)));
        return (constrained << 24) + (0xFFFFFF & color);
    }
}

/*
 * Draws a round badge sized to the canvas: a white disc, a colored disc inset inside it so a white
 * ring shows, and an icon bitmap centered over both.
 */
package app.binder.signee;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import app.core.AppContext;

public class CircleBitmapDrawable extends Drawable {

    private Paint whitePaint = new Paint();
    private Paint colorPaint;
    private int bitmapResId;
    private int radius;


    public CircleBitmapDrawable(int colorId, int iconId) {
        super();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);
        colorPaint = new Paint();
        colorPaint.setAntiAlias(true);
        // colorId is used directly as the ARGB color value, not looked up as a resource.
        colorPaint.setColor(colorId);
        bitmapResId = iconId;
    }

    @Override
    public void draw(Canvas canvas) {
        // Half the smaller canvas side: a 100x80 canvas gives radius 40, so a white disc of radius
        // 40 and a colored disc of radius 36 sit at (40,40), leaving a 4-pixel ring.
        radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2;
        canvas.drawCircle(radius, radius, radius, whitePaint);
        canvas.drawCircle(radius, radius, radius - 4, colorPaint);

        // The icon is decoded from the app resources on every draw call.
        Bitmap iconBitmap = BitmapFactory.decodeResource(AppContext.getInstance().getResources(), bitmapResId);
        canvas.drawBitmap(iconBitmap, radius - iconBitmap.getWidth() / 2, radius - iconBitmap.getHeight() / 2, new Paint());
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

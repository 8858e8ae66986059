package app.links;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.talmelor.summitven.R;

import app.model.Group2;
import util.AvatarUtils;

/** A portal's logo when it has no image: its initials on the app's colour. */
public final class LogoProvider {
    private LogoProvider() {
    }

    public static Drawable defaultBackground(Context context) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(ContextCompat.getColor(context, R.color.mxColorPrimary));
        d.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        return d;
    }

    public static Drawable logoDrawable(Context context, Group2 group) {
        String initials = AvatarUtils.getInitials(group);
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                paint.setColor((paint.getAlpha() << 24) | 0x00FFFFFF);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(b.height() / 2f);
                canvas.drawText(initials, b.exactCenterX(), b.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
                paint.setColorFilter(filter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }
}

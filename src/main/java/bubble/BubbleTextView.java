package bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text drawn as on a page annotation: in its font colour, size and face, outlined with the
 * stroke colour and width when a stroke colour is given.
 */
public class BubbleTextView extends AppCompatTextView {
    private final Integer strokeColor;
    private final float strokeWidth;
    private final Integer fontColor;

    public BubbleTextView(Context context, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface) {
        super(context);
        this.fontColor = fontColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        if (fontColor != null) {
            setTextColor(fontColor);
        }
        if (fontSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeColor != null && strokeWidth > 0) {
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            int originalColor = getCurrentTextColor();
            setTextColor(strokeColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(fontColor != null ? fontColor : originalColor);
        }
        super.onDraw(canvas);
    }
}

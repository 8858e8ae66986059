package app.links

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import app.model.Group2

/** The org's logo drawn here, for an org without a logo image: its initial on its branding color. */
object GroupLogoUtil {

    /** A rounded square in the org's branding color (grey when it has none). */
    @JvmStatic
    fun getLogoBackground(context: Context, group: Group2): Drawable = GradientDrawable().apply {
        cornerRadius = 8 * context.resources.displayMetrics.density
        setColor(group.brandingColor.takeIf { it != 0 } ?: Color.GRAY)
    }

    /** The first letter of the org's display name, in white, centred. */
    @JvmStatic
    fun getLogoDrawable(context: Context, group: Group2): Drawable {
        val initial = group.displayName?.trim()?.firstOrNull()?.uppercase() ?: ""
        return object : Drawable() {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
            }

            override fun draw(canvas: Canvas) {
                paint.textSize = bounds.height() * 0.5f
                val y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2
                canvas.drawText(initial, bounds.exactCenterX(), y, paint)
            }

            override fun setAlpha(alpha: Int) {
                paint.alpha = alpha
            }

            override fun setColorFilter(colorFilter: ColorFilter?) {
                paint.colorFilter = colorFilter
            }

            @Deprecated("Deprecated in Java")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        }
    }
}

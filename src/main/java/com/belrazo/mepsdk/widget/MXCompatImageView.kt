/*
 * Image view that, at construction, paints a GradientDrawable background from styled attributes.
 * The color defaults to the theme's imageBackgroundColor, or 0 if the theme lacks it. The alpha is
 * a 0..1 fraction, and the corner radius defaults to zero, giving square corners.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.color.MaterialColors
import app.config.ColorRes
import res.StyleableRes
import kotlin.math.roundToInt

class MXCompatImageView(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs) {

    init {
        initAttributes(context, attrs, 0)
    }

    /**
     * Uses the system display metrics rather than the context's. For 0dp the result is 0 at any
     * density.
     */
    private fun dpToPx(dp: Float): Float {
        val displayMetrics = Resources.getSystem().displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            displayMetrics
        )
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val attributes = context.obtainStyledAttributes(
            attrs,
            StyleableRes.MXCompatImageView,
            defStyleAttr,
            0
        )
        val colorBackground = GradientDrawable()
        colorBackground.setColor(
            attributes.getColor(
                StyleableRes.MXCompatImageView_backgroundColor,
                MaterialColors.getColor(context, ColorRes.imageBackgroundColor, 0)
            )
        )
        // Scaled to 0..255 and rounded. For example, 1.0 gives 255 and 0.25 gives 63.75, which
        // rounds to 64.
        val alpha = attributes.getFloat(StyleableRes.MXCompatImageView_backgroundAlpha, 1.0f)
        colorBackground.alpha = (alpha * 255).roundToInt()
        val radius =
            attributes.getDimensionPixelSize(StyleableRes.MXCompatImageView_cornerRadius, dpToPx(0f).roundToInt())
                .toFloat()
        colorBackground.cornerRadius = radius
        background = colorBackground
        // Recycled only after the color, alpha and radius have all been read.
        attributes.recycle()
    }
}

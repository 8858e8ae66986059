/*
 * Constraint layout that, at construction, builds a rounded GradientDrawable from its styled
 * attributes and installs it as its background, along with an elevation. The fill comes from one
 * of two sources: a Material surface level, or an explicit color with an alpha. The corner radius
 * defaults to 6dp and the elevation to 0dp.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.color.MaterialColors
import com.google.android.material.elevation.SurfaceColors
import app.config.ColorRes
import res.StyleableRes
import kotlin.math.roundToInt

class MXBannerLayout(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {
    init {
        setupBackground(context, attrs, 0)
    }

    /**
     * Converts dp to pixels with the system-wide display metrics rather than this view's context
     * resources. For example, 6dp at density 2.0 gives 12px.
     */
    private fun dpToPx(dp: Float): Float {
        val displayMetrics = Resources.getSystem().displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics
        )
    }

    private fun setupBackground(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val attributes = context.obtainStyledAttributes(
            attrs,
            StyleableRes.MXBannerLayout, defStyleAttr, 0
        )
        // -1 means no surface level is set; color and alpha attributes are used instead
        val colorToken = attributes.getInt(StyleableRes.MXBannerLayout_surfaceLevel, -1)
        val colorBackground = GradientDrawable()
        if (colorToken != -1) {
            // Levels 1 to 5 map to the matching surface tone. Level 0 and any other value, such as
            // 7, fall back to SURFACE_0.
            val color = when (colorToken) {
                1 -> SurfaceColors.SURFACE_1.getColor(context)
                2 -> SurfaceColors.SURFACE_2.getColor(context)
                3 -> SurfaceColors.SURFACE_3.getColor(context)
                4 -> SurfaceColors.SURFACE_4.getColor(context)
                5 -> SurfaceColors.SURFACE_5.getColor(context)
                else -> SurfaceColors.SURFACE_0.getColor(context)
            }
            colorBackground.setColor(color)
        } else {
            // An explicit backgroundColor attribute wins. Otherwise the theme's
            // bannerBackgroundColor is resolved, and 0 is used if the theme does not define it.
            val color = attributes.getColor(
                StyleableRes.MXBannerLayout_backgroundColor,
                MaterialColors.getColor(context, ColorRes.bannerBackgroundColor, 0)
            )
            colorBackground.setColor(color)
            val alpha = attributes.getFloat(StyleableRes.MXBannerLayout_backgroundAlpha, 1.0f)
            // The alpha attribute is a 0..1 fraction scaled to 0..255. For example, 0.5 gives
            // 127.5, which rounds to 128. It applies only in this branch, so surface-level colors
            // keep the drawable's default alpha.
            colorBackground.alpha = (alpha * 255).roundToInt()
        }
        val radius =
            attributes.getDimensionPixelSize(
                StyleableRes.MXBannerLayout_cornerRadius,
                dpToPx(6.0f).roundToInt()
            ).toFloat()
        colorBackground.cornerRadius = radius
        // Elevation is set only on Lollipop and later. Without the attribute it is 0, so no shadow
        // is drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val elevation =
                attributes.getDimensionPixelSize(
                    StyleableRes.MXBannerLayout_elevation,
                    dpToPx(0f).roundToInt()
                ).toFloat()
            setElevation(elevation)
        }
        background = colorBackground
        // Recycled last, after every attribute has been read, since the array cannot be read once
        // recycled.
        attributes.recycle()
    }
}

/*
 * Plain mutable holder for banner style values, each preset to a default and freely reassignable.
 */
package com.belrazo.mepsdk.widget

import android.graphics.Color

class BannerStyle {
    var defaultColor = Color.GRAY
    var highlightColor = Color.BLUE
    var radius = 24f
    var offset = 20f
    var strokeWidth = 2f
    var shadowColor = Color.parseColor("#0F000000")
    var dimAlpha = 0.45f
    var isSelected = false
    var isEnabled = false
}

/*
 * Inflates its row layout, binds five child views, then applies the optional icon and title
 * attributes. The info, badge and right-icon setters each make their own view visible and set the
 * other two to GONE, so the most recent of these calls decides what the right side shows. The
 * title setter leaves the right side alone.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.config.IdRes
import app.config.LayoutRes
import res.StyleableRes
import com.belrazo.binder.ui.widget.BadgeView

/**
 * Item row with an icon and a title that shows either an info text,
 * a right icon or a badge.
 */
class MXProfileItemView3(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private lateinit var iconView: AppCompatImageView
    private lateinit var titleView: TextView
    private lateinit var infoView: TextView
    private lateinit var rightIconView: AppCompatImageView
    private lateinit var badgeView: BadgeView

    init {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(LayoutRes.mxprofile_item_view3, this).also {
            iconView = it.findViewById(IdRes.mxprofile_item_icon)
            titleView = it.findViewById(IdRes.mxprofile_item_title)
            infoView = it.findViewById(IdRes.mxprofile_item_info)
            rightIconView = it.findViewById(IdRes.mxprofile_item_right_icon)
            badgeView = it.findViewById(IdRes.badge)
        }
        // With no attribute set, the row keeps the layout's defaults. The views are already bound,
        // so the setters still work.
        attrs ?: return
        val attributes: TypedArray =
            context.obtainStyledAttributes(attrs, StyleableRes.MXProfileItemView3, 0, 0)
        if (attributes.hasValue(StyleableRes.MXProfileItemView3_icon)) {
            iconView.setImageDrawable(attributes.getDrawable(StyleableRes.MXProfileItemView3_icon))
        }
        if (attributes.hasValue(StyleableRes.MXProfileItemView3_title)) {
            // The title is read as a resource id, so the attribute must reference a string
            // resource.
            titleView.setText(attributes.getResourceId(StyleableRes.MXProfileItemView3_title, 0))
        }
        attributes.recycle()
    }

    fun setInfoText(info: CharSequence) {
        rightIconView.visibility = GONE
        badgeView.visibility = GONE
        infoView.visibility = VISIBLE
        infoView.text = info
    }

    fun setTitle(title: Int) {
        titleView.setText(title)
    }

    /**
     * The count is passed unchanged to setBadgeCount, and the badge becomes the only visible
     * right-side view.
     */
    fun setBadge(badge: Int) {
        infoView.visibility = GONE
        rightIconView.visibility = GONE
        badgeView.visibility = VISIBLE
        badgeView.setBadgeCount(badge)
    }

    /**
     * This shows the image in the right icon view; the info text is set to GONE rather than given
     * a drawable.
     */
    fun setInfoTextDrawable(resId: Int) {
        infoView.visibility = GONE
        badgeView.visibility = GONE
        rightIconView.visibility = VISIBLE
        rightIconView.setImageResource(resId)
    }
}

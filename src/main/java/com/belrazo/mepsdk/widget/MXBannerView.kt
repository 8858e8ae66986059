/*
 * Banner view that inflates a layout holding a message and two buttons, gives itself a
 * surface-colored Material background, and offers setters plus show and hide. Each button setter
 * sets text, visibility and listener together, so a null or empty label hides that button. The
 * resource-id and primary/secondary variants all route to the two text setters, with primary on
 * the right. Clicks on the banner itself are consumed: the click handler does nothing and the
 * long-click handler reports the event as handled.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.google.android.material.color.MaterialColors
import com.google.android.material.shape.MaterialShapeDrawable
import app.config.ColorRes
import app.config.IdRes
import app.config.LayoutRes

class MXBannerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private lateinit var messageView: TextView
    private lateinit var leftButton: Button
    private lateinit var rightButton: Button

    init {
        this.initView(attrs, 0)
    }

    /**
     * Runs from the constructor, so the lateinit child views are bound before any public setter
     * can be called. Inflating with this view as root attaches the layout's children directly
     * here, which lets findViewById on the result find them.
     */
    private fun initView(attrs: AttributeSet?, defStyle: Int) {
        LayoutInflater.from(getContext()).inflate(LayoutRes.mxbanner_view, this).also {
            this.messageView = it.findViewById(
                IdRes.tv_mxbanner_message)
            this.leftButton = it.findViewById(
                IdRes.btn_mxbanner_left)
            this.rightButton = it.findViewById(
                IdRes.btn_mxbanner_right)
        }
        this.applyBackground(this.getContext())
        this.setOnClickListener { this.onBannerClick(it) }
        this.setOnLongClickListener { this.onBannerLongClick(it) }
    }

    private fun onBannerClick(v: View?) {
    }

    private fun onBannerLongClick(v: View?): Boolean {
        return true
    }

    /**
     * The fill is colorSurface, with 0 if the theme lacks it, applied as a tint list over a FILL
     * paint. The drawable copies the view's elevation only once, at construction, so later
     * elevation changes are not passed on to it.
     */
    private fun applyBackground(context: Context) {
        val shapeDrawable = MaterialShapeDrawable()
        shapeDrawable.setPaintStyle(Paint.Style.FILL)
        shapeDrawable.initializeElevationOverlay(context)
        val fillColor = ColorStateList.valueOf(MaterialColors.getColor(context, ColorRes.colorSurface, 0))
        shapeDrawable.setElevation(ViewCompat.getElevation(this))
        DrawableCompat.setTintList(shapeDrawable, fillColor)
        ViewCompat.setBackground(this, shapeDrawable)
    }

    fun setMessage(message: CharSequence) {
        this.messageView.text = message
    }

    fun setLeftButtonRes(leftButtonTextId: Int, listener: View.OnClickListener?) {
        this.setLeftButton(this.context.resources.getString(leftButtonTextId), listener)
    }

    fun setRightButtonRes(rightButtonTextId: Int, listener: View.OnClickListener?) {
        this.setRightButton(this.context.resources.getString(rightButtonTextId), listener)
    }

    fun setLeftButton(leftButtonText: CharSequence?, listener: View.OnClickListener?) {
        this.leftButton.text = leftButtonText
        // 0 is VISIBLE and 8 is GONE. A null or empty label hides the button, but the text and
        // listener are still stored on it.
        val visibility = if (!leftButtonText.isNullOrEmpty()) 0 else 8
        this.leftButton.visibility = visibility
        this.leftButton.setOnClickListener(listener)
    }

    fun setRightButton(rightButtonText: CharSequence?, listener: View.OnClickListener?) {
        this.rightButton.text = rightButtonText
        val visibility = if (!rightButtonText.isNullOrEmpty()) 0 else 8
        this.rightButton.visibility = visibility
        this.rightButton.setOnClickListener(listener)
    }

    /** The main action, on the right. */
    fun setPrimaryButton(textId: Int, listener: View.OnClickListener?) = setRightButtonRes(textId, listener)

    /** The other action, on the left. */
    fun setSecondaryButton(textId: Int, listener: View.OnClickListener?) = setLeftButtonRes(textId, listener)

    /** The left action by text; null text hides it. */
    fun setSecondaryButtonText(text: CharSequence?, listener: View.OnClickListener?) = setLeftButton(text, listener)

    fun dismiss() = hide()

    fun show() {
        // isShown is false when any ancestor is hidden or the view is detached, so show() may set
        // VISIBLE again.
        if (this.isShown) {
            return
        }
        // 0 is VISIBLE. It is set even when this view is already VISIBLE but isShown is false
        // because of a hidden ancestor; that case cannot show it.
        this.visibility = 0
    }

    fun hide() {
        // 8 is GONE. A banner that is already gone is left untouched, while an INVISIBLE one
        // becomes GONE.
        if (this.visibility == 8) {
            return
        }
        this.visibility = 8
    }
}

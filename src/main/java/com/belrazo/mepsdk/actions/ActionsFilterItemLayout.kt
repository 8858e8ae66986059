/*
 * A filter row view that shows one ActionFilterEntity, either as a checkbox or as an icon shown
 * only while the entry is checked. The entity given to bind is kept by reference, so toggleChecked
 * and setChecked change that same object and then redraw the row. bind must be called before any
 * other method or property here, because filterEntity is lateinit and reading it first throws.
 */
package com.belrazo.mepsdk.actions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.checkbox.MaterialCheckBox
import app.actions.ActionFilterEntity
import app.config.IdRes
import app.config.LayoutRes

class ActionsFilterItemLayout : FrameLayout {
    private lateinit var mView: View
    private lateinit var mTitle: AppCompatTextView
    private lateinit var mIcon: AppCompatImageView
    private lateinit var mDivider: View
    private lateinit var mCheckBox: MaterialCheckBox
    private lateinit var filterEntity: ActionFilterEntity

    /**
     * Delegates to the three-argument constructor, which inflates the layout and looks up the
     * child views.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // With attachToRoot true, inflate returns the root, so mView is this layout and the
        // lookups search its new children.
        mView = LayoutInflater.from(context).inflate(LayoutRes.actions_filter_item, this, true)
        initViews()
    }

    /**
     * Must run after mView is assigned, or reading the lateinit field throws.
     */
    private fun initViews() {
        mTitle = mView.findViewById(IdRes.title)
        mIcon = mView.findViewById(IdRes.icon)
        mDivider = mView.findViewById(IdRes.divider)
        mCheckBox = mView.findViewById(IdRes.checkbox)
    }

    /**
     * isNeedShowDivider lets the caller hide the divider, e.g. on the last row.
     */
    fun bind(filterEntity: ActionFilterEntity, isNeedShowDivider: Boolean = true) {
        this.filterEntity = filterEntity
        mTitle.text = filterEntity.title
        if (isNeedShowDivider) {
            mDivider.visibility = View.VISIBLE
        } else {
            mDivider.visibility = View.GONE
        }
        // In checkbox mode the checkbox mirrors isChecked. Otherwise the icon carries the state:
        // isCheckBox=false, isChecked=true gives a visible icon.
        if (filterEntity.isCheckBox) {
            mCheckBox.visibility = View.VISIBLE
            mCheckBox.isChecked = filterEntity.isChecked
        } else {
            if (filterEntity.isChecked) {
                mIcon.visibility = VISIBLE
            } else {
                mIcon.visibility = GONE
            }
        }
    }

    fun toggleChecked() {
        // Flips the stored flag first and then redraws from it, so a checked icon row turns
        // unchecked and its icon goes GONE.
        filterEntity.isChecked = !filterEntity.isChecked
        if (filterEntity.isCheckBox) {
            mCheckBox.visibility = View.VISIBLE
            mCheckBox.isChecked = filterEntity.isChecked
        } else {
            if (filterEntity.isChecked) {
                mIcon.visibility = VISIBLE
            } else {
                mIcon.visibility = GONE
            }
        }
    }

    /**
     * Sets the flag outright rather than flipping it, so calling it twice with the same value
     * leaves the row unchanged.
     */
    fun setChecked(isChecked: Boolean) {
        filterEntity.isChecked = isChecked
        if (filterEntity.isCheckBox) {
            mCheckBox.visibility = View.VISIBLE
            mCheckBox.isChecked = filterEntity.isChecked
        } else {
            if (filterEntity.isChecked) {
                mIcon.visibility = VISIBLE
            } else {
                mIcon.visibility = GONE
            }
        }

    }

    /**
     * Read through to the bound entity, so it reflects changes made to that entity anywhere.
     */
    val isChecked: Boolean
        get() = filterEntity.isChecked

    val type: Int
        get() = filterEntity.type
}

/*
 * Describes one row of an action list: its view type, whether it shows, is enabled or selectable,
 * and how it fills the given views for a possibly null member.
 */
package com.belrazo.binder.ui.action

import android.widget.ImageView
import android.widget.TextView
import com.belrazo.mepsdk.widget.MXCoverView
import app.model.BinderMember

interface ActionItem {

    val viewType: Int

    fun isVisible(): Boolean

    fun isEnabled(): Boolean

    fun isSelectable(): Boolean

    fun bindView(member: BinderMember?, view: MXCoverView, titleView: TextView, subTitleView: TextView, indicatorView: ImageView)
}

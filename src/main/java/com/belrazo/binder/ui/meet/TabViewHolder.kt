/*
 * Keeps a co-browse tab row's icon, title, subtitle, close button and card, looked up once by id,
 * so CoBrowseTabAdapter can bind each tab's text, image, active outline and close action without
 * searching again.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import app.config.IdRes

class TabViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val icon: ImageView = parent.findViewById(IdRes.cb_tab_icon)
    val title: TextView = parent.findViewById(IdRes.cb_tab_title)
    val subtitle: TextView = parent.findViewById(IdRes.cb_tab_subtitle)
    val closeButton: ImageView = parent.findViewById(IdRes.cb_tab_close)
    val card: MaterialCardView = parent.findViewById(IdRes.cb_tab_card)
}

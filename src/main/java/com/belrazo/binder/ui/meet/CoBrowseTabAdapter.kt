/*
 * Shows co-browse tabs in a RecyclerView, one row per tab with its title, subtitle and icon, and
 * an outline on the active tab. Tapping a row passes the tab to the listener's addListener, and
 * tapping its close button passes it to removeListener. Each bind reads the current tabs list.
 * Assigning a new list does not refresh the rows by itself, so the caller has to notify the
 * adapter.
 */
package com.belrazo.binder.ui.meet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.mxcb.CoBrowseTab
import app.config.LayoutRes

class CoBrowseTabAdapter(private val mListener: CoBrowseTabListener) : RecyclerView.Adapter<TabViewHolder>() {
    var tabs: List<CoBrowseTab> = arrayListOf()

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): TabViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(LayoutRes.cobrowse_tab_item, viewGroup, false)
        return TabViewHolder(view)
    }

    override fun onBindViewHolder(holder: TabViewHolder, pos: Int) {
        val tab = tabs[pos]
        holder.title.setText(tab.title)
        holder.subtitle.setText(tab.subtitle)
        Glide.with(holder.icon).load(tab.iconUrl).into(holder.icon)

        if (tab.isActive) {
            // The 4 dp outline is converted to pixels for the card's density. Inactive tabs reset
            // the stroke to 0 because a recycled holder keeps its last stroke.
            holder.card.strokeWidth = ActivityNavigator.dpToPx(holder.card.context, 4.0f)
        } else {
            holder.card.strokeWidth = 0
        }

        // The close button is hidden only when exactly one tab is left and this user is not the
        // presenter. Otherwise it is shown and its click listener is set again, because a recycled
        // holder still holds the previous tab's listener.
        if (itemCount == 1 && !LiveMeetManager.getInstance().isPresenter()) {
            holder.closeButton.visibility = View.GONE
        } else {
            holder.closeButton.visibility = View.VISIBLE
            holder.closeButton.setOnClickListener { mListener.removeListener(tab) }
        }

        holder.itemView.setOnClickListener { mListener.addListener(tab) }
    }

    override fun getItemCount(): Int {
        return tabs.size
    }
}

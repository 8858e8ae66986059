/*
 * Adapter for a single header row that shows a fixed string resource above search results. The
 * text is chosen when the adapter is built and cannot change afterwards.
 */
package app.chatsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import config.R

class HeaderAdapter(
    private val headerText: Int
) : RecyclerView.Adapter<HeaderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_result_header, parent, false)
        return HeaderViewHolder(view)
    }

    /**
     * Always exactly one row, whatever the results hold.
     */
    override fun getItemCount(): Int = 1

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        // headerText is a string resource id, resolved by setText(Int) at bind time.
        holder.headerView.setText(headerText)
    }
}

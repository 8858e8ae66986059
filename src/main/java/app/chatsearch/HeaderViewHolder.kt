/*
 * Keeps the header row's TextView, looked up once when the holder is created.
 */
package app.chatsearch

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import config.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val headerView: TextView = itemView.findViewById(R.id.timeline_search_result_header)
}

/*
 * Holds a placeholder row view for PlaceholderAdapter.
 */
package app.chatsearch

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderViewHolder(
    itemView: View,
) : RecyclerView.ViewHolder(itemView)

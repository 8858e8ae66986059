/*
 * Inflates the item_placeholder layout as a row with no binding, used by AssigneeListAdapter when
 * its non-assignee list is empty.
 */
package members.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.LayoutRes

internal class PlaceholderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.item_placeholder, parent, false)
)

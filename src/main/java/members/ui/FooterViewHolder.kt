/*
 * Inflates the list footer layout into a view holder, attached to the parent only by RecyclerView.
 */
package members.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.LayoutRes

internal class FooterViewHolder(ViewGroup: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(ViewGroup.context).inflate(LayoutRes.item_list_footer, ViewGroup, false)
)

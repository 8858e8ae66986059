/*
 * Always shows exactly one placeholder row inflated from item_placeholder.
 */
package app.chatsearch

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.LayoutRes

class PlaceholderAdapter : RecyclerView.Adapter<PlaceholderViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PlaceholderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(LayoutRes.item_placeholder, parent, false)
        return PlaceholderViewHolder(view)
    }

    override fun getItemCount() = 1

    /**
     * Nothing to bind: the placeholder layout carries no per-item data, so the single position
     * needs no setup.
     */
    override fun onBindViewHolder(
        holder: PlaceholderViewHolder,
        position: Int
    ) {
    }

}

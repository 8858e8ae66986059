/*
 * Holds one list row inflated from the icon-row layout and fills its icon, title and subtitle from
 * resource ids. Callers create a holder per row and call bind with the ids and an optional click
 * listener.
 */
package members.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.config.LayoutRes

/**
 * ViewHolder for rows with an icon, title and subtitle
 */
internal class IconRowHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.item_icon_row, parent, false)
) {
    private val icon: ImageView = itemView.findViewById(IdRes.iv_icon)
    private val title: TextView = itemView.findViewById(IdRes.tv_title)
    private val subtitle: TextView = itemView.findViewById(IdRes.tv_subtitle)

    /**
     * iconRes is a drawable resource id, and titleRes and subtitleRes are string resource ids.
     */
    fun bind(
        iconRes: Int,
        titleRes: Int,
        subtitleRes: Int,
        listener: View.OnClickListener?
    ) {
        icon.setImageResource(iconRes)
        title.setText(titleRes)
        subtitle.setText(subtitleRes)
        if (listener != null) {
            itemView.setOnClickListener(listener)
        } else {
            // With no listener the row is made non-clickable, so taps no longer reach a listener
            // set by an earlier bind of this recycled holder.
            itemView.isClickable = false
        }
    }
}

/*
 * Inflates the shared list header and binds an optional title, a string-resource subtitle and an
 * action text. Each view is hidden when its argument is null, so callers pass only the parts they
 * need.
 */
package members.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.config.LayoutRes
import app.model.Room
import app.util.BinderUtil

internal class HeaderViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.item_header, parent, false)) {

    private val titleView: TextView = itemView.findViewById(IdRes.tv_title)
    private val subtitleView: TextView = itemView.findViewById(IdRes.tv_subtitle)
    val actionView: TextView = itemView.findViewById(IdRes.tv_action)

    /**
     * Every parameter defaults to null, so a call that passes only a title shows just the title.
     */
    fun bindContent(
        title: String? = null,
        subtitle: Int? = null,
        actionText: String? = null,
        onClickListener: View.OnClickListener? = null,
        binderObject: Room? = null
    ) {
        if (title == null) {
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        }

        if (subtitle == null) {
            subtitleView.visibility = View.GONE
        } else {
            subtitleView.visibility = View.VISIBLE
            subtitleView.setText(subtitle)
        }

        // The action is also hidden for a room that BinderUtil reports as restricted, and the
        // check is skipped when no room is passed. The click listener is attached only when the
        // action is shown.
        if (actionText == null ||
            (binderObject != null && BinderUtil.isConversationRestricted(binderObject))
        ) {
            actionView.visibility = View.GONE
        } else {
            actionView.visibility = View.VISIBLE
            actionView.text = actionText
            actionView.setOnClickListener(onClickListener)
        }
    }
}

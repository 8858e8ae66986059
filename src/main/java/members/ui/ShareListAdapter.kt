/*
 * Lists role items between a header, whose button can trigger a reset, and a trailing footer, and
 * shows nothing when disabled or empty. setItems replaces the data and two flags: one decides
 * whether item rows get the RoleActionListener, and the other whether the header shows its button,
 * which calls listener.onReset().
 */
package members.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.StringRes

class ShareListAdapter(
    private val context: Context,
    private val enabled: Boolean,
    private val listener: RoleActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<RoleItemData>()
    private var showListener: Boolean = false
    private var showAction: Boolean = false

    override fun getItemCount(): Int {
        // Adds two rows for the header and footer: 3 items give 5 rows, with items at positions 1
        // to 3 and the footer at 4.
        return if (!enabled || items.isEmpty()) 0 else items.size + 2
    }

    fun setItems(
        items: List<RoleItemData>,
        setListener: Boolean,
        setAction: Boolean
    ) {
        // Does not notify, so the caller must refresh the adapter after calling it.
        this.items.clear()
        this.items.addAll(items)
        showListener = setListener
        showAction = setAction
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                val title = context.getString(StringRes.share_list_title)
                val buttonTitle = if (showAction) context.getString(StringRes.share_list_action) else null
                val buttonClickListener = if (showAction) {
                    View.OnClickListener { onFooterClick(it) }
                } else null
                holder.bindContent(title, null, buttonTitle, buttonClickListener)
            }

            is MemberItemViewHolder -> {
                val showListener = if (showListener) listener else null
                // Position minus one skips the header, so position 1 binds items[0].
                holder.bind(context, items[i - 1], showListener)
            }
        }
    }

    // Header (100) at the top, footer (900) after the last item, items (200) in between
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 100
            items.size + 1 -> 900
            else -> 200
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup, i: Int
    ): RecyclerView.ViewHolder {
        return when (i) {
            100 -> HeaderViewHolder(viewGroup)
            900 -> FooterViewHolder(viewGroup)
            else -> MemberItemViewHolder(viewGroup)
        }
    }

    private fun onFooterClick(view: View) {
        listener.onReset()
    }
}

/*
 * Shows the sharing options for a room as a header with a share button, one row for the current
 * access mode and a footer. updateState stores the enabled, anyone-access and edit flags, and
 * binding reads them. The row picks the anyone or members icon and texts, and it is clickable only
 * when editing is allowed.
 */
package members.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.ResourceIds
import app.config.StringRes
import app.model.Room
import app.util.BinderUtil

class ShareOptionsAdapter(
    private val context: Context,
    private val binderObject: Room,
    private val shareClickListener: View.OnClickListener,
    private val editClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var enabled = true
    private var anyoneAccess = false
    private var canEdit = false

    fun updateState(
        isEnabled: Boolean,
        isAnyone: Boolean,
        canEdit: Boolean
    ): Boolean {
        // Returns true only when some flag differs, and does not notify itself, so the caller
        // decides whether to refresh.
        val changed = enabled != isEnabled || anyoneAccess != isAnyone || this.canEdit != canEdit
        if (!changed) return false
        enabled = isEnabled
        anyoneAccess = isAnyone
        this.canEdit = canEdit
        return true
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bindContent(
                    context.getString(StringRes.share_options_title),
                    null,
                    context.getString(StringRes.share_options_action),
                    shareClickListener
                )
            }

            is IconRowHolder -> {
                // A null listener leaves the row with no click handler.
                val click = if (canEdit) editClickListener else null
                if (anyoneAccess) {
                    holder.bind(
                        ResourceIds.ic_share_anyone,
                        StringRes.share_anyone_title,
                        StringRes.share_anyone_subtitle,
                        click
                    )
                } else {
                    holder.bind(
                        ResourceIds.ic_share_members,
                        StringRes.share_members_title,
                        StringRes.share_members_subtitle,
                        click
                    )
                }
            }
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup, i: Int
    ): RecyclerView.ViewHolder {
        return when (i) {
            100 -> HeaderViewHolder(viewGroup)
            900 -> FooterViewHolder(viewGroup)
            else -> IconRowHolder(viewGroup)
        }
    }

    override fun getItemCount(): Int {
        if (!enabled) return 0
        // No rows when the room's conversation is restricted; otherwise it has 3 rows: header,
        // option and footer.
        return if (BinderUtil.isConversationRestricted(binderObject)) {
            0
        } else {
            3
        }
    }

    // Header (100), one option row (200), footer (900)
    override fun getItemViewType(position: Int): Int {
        // With 3 rows, position 1 is the only one that maps to 200 and binds an IconRowHolder.
        return when (position) {
            0 -> 100
            2 -> 900
            else -> 200
        }
    }
}

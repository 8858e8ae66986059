package members.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.AppPlurals
import app.config.StringRes
import app.model.BinderMember
import app.model.Room

internal class AssigneeListAdapter(
    private val context: Context,
    private val binderObject: Room,
    private val isAssignee: Boolean,
    private val listener: MemberActionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val members: MutableList<BinderMember> = ArrayList()
    private var totalCount = 0
    private var showAction = false

    /**
     * Replaces the rows and the header data. No notify call is made here, so the list redraws only
     * on a later notification.
     */
    fun setMembers(members: List<BinderMember>, totalCount: Int, showAction: Boolean) {
        this.members.clear()
        this.members.addAll(members)
        this.totalCount = totalCount
        this.showAction = showAction
    }

    override fun getItemCount(): Int {
        // Header and footer around the members; without members the assignee list is empty
        // and the other list shows a placeholder row instead
        return if (isAssignee) {
            // Example with 3 members: 5 rows, with the header at 0, members at 1 to 3 and the
            // footer at 4.
            if (members.isNotEmpty()) members.size + 2 else 0
        } else {
            // Example with 3 members: 4 rows, with the header at 0 and members at 1 to 3, so no
            // footer position is reached. With no members there are 2 rows: the header at 0 and
            // the placeholder at 1.
            if (members.isNotEmpty()) members.size + 1 else 2
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> TYPE_HEADER
            // This branch is reached only in the non-assignee mode, because an empty assignee list
            // has no rows.
            members.size == 0 -> if (position == 1) TYPE_PLACEHOLDER else TYPE_FOOTER
            position <= members.size -> TYPE_ITEM
            else -> TYPE_FOOTER
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                if (isAssignee) {
                    // The count shown is totalCount, not members.size, and the same value also
                    // picks the plural form.
                    holder.bindContent(
                        title = context.resources.getQuantityString(
                            AppPlurals.assignee_count,
                            totalCount,
                            totalCount
                        )
                    )
                } else {
                    val title = context.resources.getQuantityString(
                        AppPlurals.member_count,
                        totalCount,
                        totalCount
                    )
                    val actionText = if (showAction) context.getString(StringRes.header_action) else null
                    val onClickListener = if (showAction) {
                        View.OnClickListener { onUserClick(holder) }
                    } else {
                        null
                    }
                    holder.bindContent(
                        title = title,
                        actionText = actionText,
                        onClickListener = onClickListener
                    )
                }
            }
            is TodoViewHolder -> {
                // Member rows start at position 1, so the header offset is subtracted here. The
                // holder receives the opposite of isAssignee.
                holder.bind(context, members[position - 1], binderObject, !isAssignee, listener)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(parent)
            TYPE_FOOTER -> FooterViewHolder(parent)
            TYPE_PLACEHOLDER -> PlaceholderViewHolder(parent)
            else -> TodoViewHolder(parent)
        }
    }

    private fun onUserClick(holder: HeaderViewHolder) {
        listener.onItemClick(holder.actionView)
    }

    private companion object {
        const val TYPE_HEADER = 100
        const val TYPE_ITEM = 200
        const val TYPE_PLACEHOLDER = 300
        const val TYPE_FOOTER = 900
    }
}

/*
 * Lists pending member requests as a header (the request count and a hint), one MemberViewHolder
 * row per user, and a footer. setUsers supplies the list that all other methods read, and it makes
 * no notify call itself.
 */
package members.ui

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.StringRes
import app.model.BinderMember
import app.model.Room

internal class MemberListAdapter(
    private val context: Context,
    private val binderObject: Room,
    private val listener: UserActionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val users: MutableList<BinderMember> = ArrayList()

    fun setUsers(users: List<BinderMember>) {
        this.users.clear()
        this.users.addAll(users)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            val title = context.getString(StringRes.member_requests_count, users.size)
            holder.bindContent(title, StringRes.member_requests_hint)
        } else if (holder is MemberViewHolder) {
            // Users sit at position minus one. Only the first user, at position 1, is bound with
            // its divider hidden.
            holder.bind(position != 1, users[position - 1], binderObject, listener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(parent)
            TYPE_FOOTER -> FooterViewHolder(parent)
            else -> MemberViewHolder(parent)
        }
    }

    override fun getItemCount(): Int {
        // Example: 2 users give 4 rows, with the header at 0, users at 1 and 2 and the footer at
        // 3. An empty list shows nothing, not even the header.
        return if (users.isEmpty()) 0 else users.size + 2 // Add two items for header and footer
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_HEADER
            users.size + 1 -> TYPE_FOOTER
            else -> TYPE_ITEM
        }
    }

    private companion object {
        const val TYPE_HEADER = 100
        const val TYPE_ITEM = 200
        const val TYPE_FOOTER = 900
    }
}

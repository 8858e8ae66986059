package com.belrazo.mepsdk.calendar

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.BinderMember
import app.model.UserBinder

/**
 * The member rows of a scheduled workspace (assignees or viewers): each member's name, the
 * owner of the workspace marked; a tap or long press goes to the listener.
 */
class ChatListAdapter(private val context: Context, private val userBinder: UserBinder) :
    RecyclerView.Adapter<ChatListAdapter.Holder>() {

    interface Listener {
        fun onItemClick(member: BinderMember)

        fun onItemLongClick(anchorView: View?, member: BinderMember?)
    }

    private val items = ArrayList<BinderMember>()
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setItems(members: List<BinderMember>) {
        items.clear()
        items.addAll(members)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val text = TextView(context)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(text)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val member = items[position]
        val name = if (member.isTeamMember) member.team?.name ?: member.name else member.name
        holder.name.text = if (member.isOwner && !userBinder.isInbox) "$name *" else name
        holder.itemView.setOnClickListener { listener?.onItemClick(member) }
        holder.itemView.setOnLongClickListener {
            listener?.onItemLongClick(it, member)
            true
        }
    }

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)
}

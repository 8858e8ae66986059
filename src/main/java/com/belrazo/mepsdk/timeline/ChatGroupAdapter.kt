package com.belrazo.mepsdk.timeline

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chatsearch.ChatActionListener
import app.chatsearch.ChatGroup
import app.chatsearch.ChatItemViewHolder
import app.chatsearch.ChatTapListener
import app.config.IdRes
import app.config.LayoutRes

/** One section of a grouped timeline: its header (name and count; tap folds it), then its chats. */
class ChatGroupAdapter(
    val group: ChatGroup,
    private val keyword: String,
    private val tapListener: ChatTapListener?,
    private val actionListener: ChatActionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    override fun getItemCount() = if (group.isExpanded) 1 + group.chats.size else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) object : RecyclerView.ViewHolder(inflater.inflate(LayoutRes.group_header, parent, false)) {}
        else ChatItemViewHolder(inflater.inflate(LayoutRes.group_chat, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChatItemViewHolder) {
            holder.chatItemView.bind(group.chats[position - 1], keyword, tapListener, actionListener)
            return
        }
        holder.itemView.findViewById<TextView>(IdRes.tv_title).text = group.name
        holder.itemView.findViewById<TextView>(IdRes.tv_count).text = "(${group.chats.size})"
        holder.itemView.setOnClickListener {
            group.isExpanded = !group.isExpanded
            if (group.isExpanded) notifyItemRangeInserted(1, group.chats.size)
            else notifyItemRangeRemoved(1, group.chats.size)
        }
    }
}

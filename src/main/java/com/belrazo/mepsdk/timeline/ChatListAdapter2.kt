/*
 * Shows one ChatGroup as a collapsible section in a RecyclerView: position 0 is a header and,
 * while the group is expanded, positions 1 to n are its chats. The expanded flag lives on the
 * ChatGroup itself, so getItemCount, the arrow and the header tap all read or flip the same state.
 * Tapping the header flips the flag and reports the chat rows as inserted or removed, so the list
 * animates instead of reloading. The keyword highlights the header title and is passed to each
 * chat row.
 */
package com.belrazo.mepsdk.timeline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chatsearch.ChatActionListener
import app.chatsearch.ChatGroup
import app.chatsearch.ChatItemViewHolder
import app.chatsearch.ChatTapListener
import app.chatsearch.ClientChatGroup
import app.chatsearch.OwnerChatGroup
import app.chatsearch.TeamChatGroup
import app.chatsearch.TemplateChatGroup
import com.belrazo.binder.ui.widget.TextHighlighter
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import app.config.ColorRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import color.ColorUtils2

class ChatListAdapter2(
    val itemData: ChatGroup,
    private val keyword: String,
    private val onChatClickListener: ChatTapListener?,
    private val onChatMenuItemClickListener: ChatActionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val ITEM_TYPE_HEADER = 100
        const val ITEM_TYPE_CHAT = 200
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is a header; every other position is a chat row.
        return if (position == 0) ITEM_TYPE_HEADER else ITEM_TYPE_CHAT
    }

    override fun getItemCount(): Int {
        //if expanded, return the title + the size of chats, otherwise return the title item count
        return if (itemData.isExpanded) {
            // E.g. 3 chats give 4 items when expanded and 1 when collapsed.
            1 + itemData.chats.size
        } else 1
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE_HEADER) {
            HeaderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.group_header, parent, false)
            )
        } else {
            ChatItemViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    LayoutRes.group_chat, parent, false
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) bindHeader(holder) else {
            if (holder is ChatItemViewHolder)
            // The header takes position 0, so position 2 binds chats[1].
            bindChat(holder, itemData.chats[position - 1])
        }
    }

    private fun bindHeader(holder: HeaderViewHolder) {
        // Captured at bind time and reused by the click listener, so the notified range is the
        // size seen at the last header bind.
        val childSize = itemData.chats.size
        // Team groups show a cover loaded from teamId in place of the plain icon; other groups
        // show the plain icon and hide the cover.
        if (itemData is TeamChatGroup) {
            //Team cover
            holder.iconView.visibility = View.GONE
            holder.teamIconView.visibility = View.VISIBLE
            CoverViewHelper.loadUrlCover(holder.teamIconView, itemData.teamId)
        } else {
            holder.iconView.visibility = View.VISIBLE
            holder.teamIconView.visibility = View.GONE
            if (itemData is ClientChatGroup || itemData is OwnerChatGroup) {
                //Client cover
                holder.iconView.setImageResource(ResourceIds.ic_client_group)
            } else if (itemData is TemplateChatGroup) {
                //Template cover
                holder.iconView.setImageResource(ResourceIds.ic_template_group)
            }
        }
        //unread icon
        holder.unreadBadgeView.visibility =
            if (itemData.chats.any { it.count > 0 }) View.VISIBLE else View.GONE
        if (keyword.isEmpty()) {
            holder.titleView.text = itemData.name
        } else {
            //Highlight the keyword in the title
            val highlighter = TextHighlighter()
            val color = ColorUtils2.getColor(holder.titleView, ColorRes.highlight_text)
            highlighter.setStyle(0).setHighlightColor(color)
            highlighter.setText(itemData.name, keyword).applyTo(holder.titleView)
        }
        // Shows the full chat count even while collapsed, e.g. "(3)".
        holder.countView.text = "(${childSize})"
        // The arrow is unrotated when expanded and turned 270 degrees when collapsed.
        holder.arrowView.rotation = if (itemData.isExpanded) 0F else 270F
        holder.itemView.setOnClickListener {
            // The flag is flipped before notifying so getItemCount already reports 1 + childSize,
            // or 1, when RecyclerView asks.
            itemData.isExpanded = !itemData.isExpanded
            // With no chats there are no rows to add or remove, so only the header is rebound.
            if (childSize > 0) {
                if (itemData.isExpanded) {
                    notifyItemRangeInserted(1, childSize)
                } else {
                    notifyItemRangeRemoved(1, childSize)
                }
            }
            // Rebinds the header so the arrow rotation follows the new state.
            notifyItemChanged(0)
        }
    }

    /**
     * Looks its views up once per holder, so recycled headers only rebind data.
     */
    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = itemView.findViewById(IdRes.iv_icon)
        val teamIconView: MXCoverView = itemView.findViewById(IdRes.iv_team_icon)
        val unreadBadgeView: View = itemView.findViewById(IdRes.iv_unread_badge)
        val titleView: TextView = itemView.findViewById(IdRes.tv_title)
        val countView: TextView = itemView.findViewById(IdRes.tv_count)
        val arrowView: ImageView = itemView.findViewById(IdRes.iv_arrow)
    }

    private fun bindChat(holder: ChatItemViewHolder, chat: ChatWrapper) {
        holder.chatItemView.bind(
            chat, keyword,
            onChatClickListener, onChatMenuItemClickListener
        )
    }


}

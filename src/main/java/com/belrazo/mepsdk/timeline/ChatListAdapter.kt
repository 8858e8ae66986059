/*
 * RecyclerView adapter that binds each held chat to an inflated chat row, passing along the search
 * keyword, the tap and menu listeners and whether the row is the selected one. setChats replaces
 * the list and keyword, appendChats adds to the list, and setSelectedChat refreshes only the rows
 * whose selection changes.
 */
package com.belrazo.mepsdk.timeline

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chatsearch.ChatActionListener
import app.chatsearch.ChatItemViewHolder
import app.chatsearch.ChatTapListener
import app.config.LayoutRes

class ChatListAdapter(
    private val onChatClickListener: ChatTapListener,
    private val onMenuItemClickedListener: ChatActionListener?
) : RecyclerView.Adapter<ChatItemViewHolder>() {

    companion object {
        /**
         * Exposed to Java as a static field and is the same comparator instance as
         * ArchivedChatRepository's.
         */
        @JvmField
        val CHAT_COMPARATOR: Comparator<ChatWrapper> = ArchivedChatRepository.CHAT_COMPARATOR
    }

    private val chats: MutableList<ChatWrapper> = ArrayList()
    /**
     * Kept until the next setChats, so appended chats are bound with it too.
     */
    private var searchKeyword: String? = null
    /**
     * Compared with each chat's binderId at bind time; null means no row is selected.
     */
    private var selectedBinderId: String? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChatItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.MODE_CHAT, parent, false)
        return ChatItemViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ChatItemViewHolder,
        i: Int
    ) {
        val chat = chats[i]
        holder.chatItemView.bind(
            chat,
            searchKeyword,
            onChatClickListener,
            onMenuItemClickedListener,
            chat.binderId == selectedBinderId
        )
    }

    override fun getItemCount(): Int {
        return chats.size
    }

    fun setChats(wrappers: List<ChatWrapper>, searchKeyword: String?) {
        this.searchKeyword = searchKeyword
        chats.clear()
        chats.addAll(wrappers)
    }

    fun appendChats(wrappers: List<ChatWrapper>) {
        chats.addAll(wrappers)
    }

    /**
     * Rebinds the previously selected row and the new one, each found by linear scan; an id not in
     * the list triggers no notification but is still stored, so that chat shows as selected when
     * bound later. Assigning the field after the notifications still works because rows rebind on
     * a later layout pass. A null or empty id only clears the selection.
     */
    fun setSelectedChat(chatBinderId: String?) {
        // clear selection state
        if (selectedBinderId != null && selectedBinderId!!.isNotEmpty()) {

            // find selected binder index
            var foundIndex = -1
            for (i in chats.indices) {
                val chat = chats[i]
                if (chat.binderId == selectedBinderId) {
                    foundIndex = i
                    break
                }
            }

            // clear previous selection state
            if (foundIndex >= 0) {
                notifyItemChanged(foundIndex)
            }
        }

        // apply new selection state
        if (chatBinderId != null && chatBinderId.isNotEmpty()) {

            // find selected binder index
            var foundIndex = -1
            for (i in chats.indices) {
                val chat = chats[i]
                if (chat.binderId == chatBinderId) {
                    foundIndex = i
                    break
                }
            }

            // apply selection state
            if (foundIndex >= 0) {
                notifyItemChanged(foundIndex)
            }
        }
        selectedBinderId = chatBinderId
    }
}

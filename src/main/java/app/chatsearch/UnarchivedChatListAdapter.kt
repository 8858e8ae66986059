package app.chatsearch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.config.LayoutRes
import app.util.DateFormatUtils
import com.belrazo.mepsdk.timeline.ChatWrapper
import com.belrazo.mepsdk.widget.CoverViewHelper

/**
 * The archived chats with a check box each; the checked ones are selectedItems. While searchMode
 * is on (an unarchive request is running) the boxes can't be changed.
 */
class UnarchivedChatListAdapter(private val context: Context) : RecyclerView.Adapter<UnarchivedChatViewHolder>() {
    private val chats = ArrayList<ChatWrapper>()
    private var query = ""
    val selectedItems = MutableLiveData<List<ChatWrapper>>(emptyList())
    var searchMode = false

    /** Shows chats; checked chats no longer listed are unchecked. */
    fun update(items: List<ChatWrapper>, query: String) {
        chats.clear()
        chats.addAll(items)
        this.query = query
        val kept = selectedItems.value!!.filter { it in items }
        if (kept.size != selectedItems.value!!.size) selectedItems.value = kept
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnarchivedChatViewHolder =
        UnarchivedChatViewHolder(LayoutInflater.from(context).inflate(LayoutRes.item_unarchived_chat, parent, false))

    override fun onBindViewHolder(holder: UnarchivedChatViewHolder, position: Int) {
        val chat = chats[position]
        val binder = chat.userBinder()
        val flow = binder.isWorkflow
        holder.chatCover.visibility = if (flow) View.GONE else View.VISIBLE
        holder.flowChatCover.visibility = if (flow) View.VISIBLE else View.GONE
        CoverViewHelper.loadBinderCoverSimple(if (flow) holder.flowChatCover else holder.chatCover, binder)
        holder.titleView.text = chat.title
        holder.subtitleView.text = DateFormatUtils.formatRelativeDefault(binder.lastFeedTimestamp)
        holder.divider.visibility = if (position == chats.size - 1) View.GONE else View.VISIBLE
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = chat in selectedItems.value!!
        holder.checkBox.isEnabled = !searchMode
        holder.checkBox.setOnCheckedChangeListener { _, checked -> toggle(chat, checked) }
        holder.itemView.setOnClickListener { if (!searchMode) holder.checkBox.toggle() }
    }

    private fun toggle(chat: ChatWrapper, checked: Boolean) {
        val selected = selectedItems.value!!.filter { it != chat }
        selectedItems.value = if (checked) selected + chat else selected
    }

    override fun getItemCount(): Int = chats.size
}

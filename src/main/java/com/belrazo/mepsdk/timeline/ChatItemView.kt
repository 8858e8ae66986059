package com.belrazo.mepsdk.timeline

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.chatsearch.ChatActionListener
import app.chatsearch.ChatTapListener
import com.belrazo.binder.ui.widget.TextHighlighter

/**
 * One row of the chat list: title (keyword highlighted), time of the last activity and the unread
 * count. Tap opens the chat; long tap goes to the action listener.
 */
class ChatItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val timeView = TextView(context)
    private val unreadView = TextView(context)

    init {
        orientation = HORIZONTAL
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(timeView)
        addView(unreadView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { marginStart = (8 * resources.displayMetrics.density).toInt() })
    }

    fun bind(
        chat: ChatWrapper,
        keyword: String?,
        tapListener: ChatTapListener?,
        actionListener: ChatActionListener?,
        selected: Boolean = false
    ) {
        if (keyword.isNullOrEmpty()) {
            titleView.text = chat.title
        } else {
            TextHighlighter().setText(chat.title, keyword).applyTo(titleView)
        }
        timeView.text = chat.token
        val unread = chat.count
        unreadView.text = if (unread > 0) unread.toString() else ""
        isSelected = selected
        setOnClickListener { tapListener?.onChatTapped(chat) }
        setOnLongClickListener {
            actionListener?.onChatLongTapped(chat)
            actionListener != null
        }
    }
}

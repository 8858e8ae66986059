/*
 * Callback for a chat being tapped or long-tapped, each given that chat.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper

interface ChatActionListener {
    fun onChatTapped(chat: ChatWrapper)
    fun onChatLongTapped(chat: ChatWrapper)
}

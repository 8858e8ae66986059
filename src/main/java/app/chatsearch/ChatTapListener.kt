/*
 * Callback for a chat tap only, with no long-tap method.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper

interface ChatTapListener {
    fun onChatTapped(chat: ChatWrapper)
}

package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * Only expanded is mutable, so a group toggles without being rebuilt.
 */
open class ChatGroup(val name: String, val chats: List<ChatWrapper>, var expanded: Boolean)

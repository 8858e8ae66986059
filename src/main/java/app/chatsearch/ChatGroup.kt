package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * Only expanded is mutable, so a group toggles without being rebuilt.
 */
open class ChatGroup(val name: String, val chats: List<ChatWrapper>, var expanded: Boolean) {
    var isExpanded: Boolean
        @JvmName("isGroupExpanded") get() = expanded
        @JvmName("setGroupExpanded") set(value) { expanded = value }

    /** How far the user has read down this group, kept across rebuilds. */
    var readOffset = 0
}

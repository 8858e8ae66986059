package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * With all defaults, this is an empty result that counts as a full update.
 */
class ChatSearchResult(
    val chats: List<ChatWrapper> = listOf(),
    val keyword: String = "",
    val titleMatchedChats: List<ChatWrapper> = listOf(),
    val memberMatchedChats: List<ChatWrapper> = listOf(),
    val isFullUpdate: Boolean = true,
)

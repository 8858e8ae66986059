package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * A list of chats, or the title and member matches of a keyword. replaceAll (the default) replaces
 * what is shown; otherwise the chats are appended.
 */
class ChatSearchResult(
    val chats: List<ChatWrapper> = listOf(),
    val keyword: String = "",
    titleMatched: List<ChatWrapper> = listOf(),
    memberMatched: List<ChatWrapper> = listOf(),
    replaceAll: Boolean = true,
) {
    val titleMatchedChats: List<ChatWrapper> = titleMatched
    val memberMatchedChats: List<ChatWrapper> = memberMatched
    val fullUpdate: Boolean = replaceAll
}

/*
 * Chat group that also carries the client user its chats belong to.
 */
package app.chatsearch

import app.model.User
import com.belrazo.mepsdk.timeline.ChatWrapper

class ClientChatGroup(
    name: String,
    chats: List<ChatWrapper>,
    expanded: Boolean,
    val client: User
) : ChatGroup(name, chats, expanded)

/*
 * A ChatGroup whose chats are filed under one owner User.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper
import app.model.User

class OwnerChatGroup(
        name: String,
        chats: List<ChatWrapper>,
        expanded: Boolean,
        val owner: User
) : ChatGroup(name, chats, expanded)

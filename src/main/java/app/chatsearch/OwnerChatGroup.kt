package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper
import app.model.User

/**
 * A ChatGroup that also carries an owner User.
 */
class OwnerChatGroup(
        name: String,
        chats: MutableList<ChatWrapper>,
        expanded: Boolean,
        val owner: User
) : ChatGroup(name, chats, expanded)

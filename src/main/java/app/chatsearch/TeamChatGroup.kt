/*
 * Chat group that also carries the id of the team it represents.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper

class TeamChatGroup(
    name: String,
    chats: List<ChatWrapper>,
    expanded: Boolean,
    val teamId: String
) : ChatGroup(name, chats, expanded)

/*
 * A ChatGroup that also records a templateName for its chats.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper

class TemplateChatGroup(
    name: String,
    chats: List<ChatWrapper>,
    expanded: Boolean,
    val templateName: String
) : ChatGroup(name, chats, expanded)

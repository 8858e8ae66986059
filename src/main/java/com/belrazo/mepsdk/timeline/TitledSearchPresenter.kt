package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatGroup
import app.chatsearch.ChatGroupsState
import app.chatsearch.ModeDataListener
import app.chatsearch.SearchFilterData

/** Archived mode: the archived chats in one section under the given title. */
class TitledSearchPresenter(
    listener: ModeDataListener?,
    provider: ChatListProvider,
    private val title: String
) : BaseChatListPresenter(listener, provider, SearchFilterData(false, true)) {

    override fun hasMembers(chat: ChatWrapper): Boolean = chat.userBinder().isArchived

    override fun refreshSections() {
        val shown = chats.values.filter {
            TimelineModePresenter.matchesFilter(it, filter) &&
                (!provider.hasKeyword() || keywordMatches.containsKey(it.binderId))
        }.sortedWith(ArchivedChatRepository.CHAT_COMPARATOR)
        val map = LinkedHashMap<String, ChatGroup>()
        if (shown.isNotEmpty()) map[title] = ChatGroup(title, shown, true)
        listener?.onDataChanged(ChatGroupsState(filter, provider.getKeyword(), loadingState, map, true))
    }
}

package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatGroup
import app.chatsearch.ChatGroupsState
import app.chatsearch.ModeDataListener
import app.chatsearch.SearchFilterData
import app.chatsearch.TeamChatGroup
import java.util.TreeSet

/** Teams mode: one section per team the chats were shared with, named after the team. */
class FlatTimelinePresenter(
    listener: ModeDataListener?,
    provider: ChatListProvider
) : BaseChatListPresenter(listener, provider, SearchFilterData(false)) {

    override fun hasMembers(chat: ChatWrapper): Boolean = chat.teamIds.isNotEmpty()

    override fun refreshSections() {
        val byTeam = LinkedHashMap<String, TreeSet<ChatWrapper>>()
        val candidates = chats.values + if (provider.hasKeyword()) memberOnlyChats.values.filterNot { chats.containsKey(it.binderId) } else emptyList()
        candidates.filter { hasMembers(it) && TimelineModePresenter.matchesFilter(it, filter) }
            .forEach { chat -> chat.teamIds.forEach { TimelineModePresenter.addToGroup(byTeam, it, chat) } }
        val sections = TreeSet<TeamChatGroup>(BaseChatListPresenter.sectionComparator)
        byTeam.forEach { (teamId, teamChats) ->
            val name = teamChats.first().getTeamName(teamId) ?: teamId
            val shown = if (provider.hasKeyword()) teamChats.filter {
                name.contains(provider.getKeyword(), true) || keywordMatches.containsKey(it.binderId) ||
                    memberOnlyChats.containsKey(it.binderId)
            } else teamChats.toList()
            if (shown.isNotEmpty()) sections.add(TeamChatGroup(name, shown, provider.hasKeyword(), teamId))
        }
        val map = LinkedHashMap<String, ChatGroup>()
        sections.forEach { map[it.teamId] = it }
        listener?.onDataChanged(ChatGroupsState(filter, provider.getKeyword(), loadingState, map))
    }
}

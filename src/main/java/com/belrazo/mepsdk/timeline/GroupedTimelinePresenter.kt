/*
 * Builds the owner-grouped chat list and pushes it to the mode listener. It takes the presenter's
 * chats, drops archived chats and chats that fail the filter, and buckets the rest by owner
 * userId. While a keyword is active, each bucket keeps only chats whose owner name, keyword match
 * or member-only match hits. Other owners' groups are ordered by groupComparator, and the current
 * user's group is placed ahead of them. hasMembers accepts every chat.
 */
package com.belrazo.mepsdk.timeline

import app.config.StringRes
import app.core.AppContext
import app.chatsearch.ChatGroupsState
import app.chatsearch.ModeDataListener
import app.chatsearch.OwnerChatGroup
import app.chatsearch.SearchFilterData
import app.util.UserNameUtil
import java.util.TreeSet

class GroupedTimelinePresenter(
    listener: ModeDataListener?,
    provider: ChatListProvider
) : BaseChatListPresenter(listener, provider, SearchFilterData(true, true)) {

    override fun refreshSections() {
        val grouped = mutableMapOf<String, TreeSet<ChatWrapper>>()

        val allChats = mutableListOf<ChatWrapper>().apply {
            addAll(chats.values)
        }

        // Archived chats go before filtering. addToGroup keeps each owner's chats in a TreeSet
        // ordered by CHAT_COMPARATOR.
        allChats
            .filterNot { chat -> chat.userBinder().isArchived }
            .filter { chat -> hasMembers(chat) && TimelineModePresenter.matchesFilter(chat, getFilter()) }
            .forEach { chat ->
                TimelineModePresenter.addToGroup(grouped, chat.userBinder().owner.userId, chat)
            }

        val isSearchResults = provider.hasKeyword()

        var myOwnerGroup: OwnerChatGroup? = null
        val groups = TreeSet<OwnerChatGroup>(BaseChatListPresenter.groupComparator())
        grouped.entries.forEach { entry ->
            val teamChats = entry.value
            // Every chat in a bucket shares the owner userId it was grouped by, so the first chat
            // gives the owner.
            val owner = teamChats.first().userBinder().owner
            var name: String = UserNameUtil.getShortName(owner)

            if (owner.isSelf) {
                // Formats the self label from a string resource, with the short name as its
                // argument.
                name = AppContext.getString(StringRes.self_owner_name, name)
            }

            val filteredChats = if (provider.hasKeyword()) {
                // The match is case-insensitive and runs against the displayed name, including the
                // self label. A match keeps every chat in the group: "ann" matching owner "Anna"
                // keeps all her chats, even ones with no title match.
                val ownerMatches = name.contains(provider.getKeyword(), ignoreCase = true)

                teamChats.filter { chat ->
                    ownerMatches ||
                            keywordMatches.containsKey(chat.id) ||
                            memberOnlyChats.containsKey(chat.id)
                }
            } else {
                teamChats
            }

            // Skips owners left with no chats, so no empty group is emitted.
            if (filteredChats.isEmpty()) return@forEach

            val group = OwnerChatGroup(
                name,
                filteredChats.toList(),
                isSearchResults,
                owner
            )

            if (owner.isSelf) {
                myOwnerGroup = group
            } else {
                groups.add(group)
            }
        }

        // The current user's own group comes first
        val selfOwnedTimelineFirst = mutableMapOf<String, OwnerChatGroup>()
        // mutableMapOf keeps insertion order, so the self group comes first and the others follow
        // in TreeSet order.
        myOwnerGroup?.let { group -> selfOwnedTimelineFirst[group.owner.userId] = group }
        groups.forEach { group -> selfOwnedTimelineFirst[group.owner.userId] = group }
        getListener()?.onChatGroupsUpdated(
            ChatGroupsState(
                getFilter(),
                provider.getKeyword(),
                getLoadingState(),
                selfOwnedTimelineFirst
            )
        )
    }

    /**
     * Returning true leaves the filter step in refreshSections to rest on matchesFilter alone.
     */
    override fun hasMembers(chat: ChatWrapper): Boolean {
        return true
    }
}

/*
 * Builds one section per client member: every chat with client members that passes the filter is
 * added under each member's userId, so a chat with two clients shows in two sections. While a
 * keyword is set, member-only hits join the pool, and a section keeps only chats found in a search
 * map unless the member's short name itself contains the keyword. Sections are sorted with
 * sectionComparator and sent to the listener keyed by userId.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatGroup
import app.chatsearch.ChatGroupsState
import app.chatsearch.ClientChatGroup
import app.chatsearch.ModeDataListener
import app.chatsearch.SearchFilterData
import app.util.UserNameUtil
import java.util.LinkedHashMap
import java.util.TreeSet

class ChatSectionListPresenter(
    listener: ModeDataListener?,
    provider: ChatListProvider
) : BaseChatListPresenter(listener, provider, SearchFilterData(false)) {
    /**
     * Used to exclude the chats that have no client members
     */
    override fun hasMembers(chat: ChatWrapper): Boolean = chat.clientMembers.map { it.userId }.any()

    override fun refreshSections() {
        val memberBinderMap = LinkedHashMap<String, TreeSet<ChatWrapper>>()
        val binderCollection = mutableListOf<ChatWrapper>()
        binderCollection.addAll(chats.values)
        if (provider.hasKeyword()) {
            // Member hits not already held are added only during a search.
            binderCollection.addAll(memberOnlyChats.values.filterNot { chats.containsKey(it.binderId) })
        }
        binderCollection.filter { hasMembers(it) && TimelineModePresenter.util.matchesFilter(it, filter) }
            .forEach { binder ->
                binder.clientMembers.forEach { member ->
                    TimelineModePresenter.util.addToGroup(memberBinderMap, member.userId, binder)
                }
            }
        val checkTitle = provider.hasKeyword()
        // The comparator never returns 0, so sections with equal names are all kept.
        val sectionSet = TreeSet<ClientChatGroup>(BaseChatListPresenter.sectionComparator)
        memberBinderMap.forEach { (userId, binders) ->
            var chatBinders = binders as Collection<ChatWrapper>
            // The member is looked up in the set's first chat; if it is not found there the
            // section is left out.
            val member = binders.first().findMember(userId) ?: return@forEach
            val title = UserNameUtil.getShortName(member)
            if (provider.hasKeyword()) {
                // Compared ignoring case; a match on the name keeps every chat of that member.
                val titleMatched = title.contains(provider.getKeyword(), true)
                chatBinders = chatBinders
                    .filter {
                        titleMatched || keywordMatches.containsKey(it.binderId) ||
                            memberOnlyChats.containsKey(it.binderId)
                    }
            }
            if (chatBinders.isNotEmpty()) {
                sectionSet.add(ClientChatGroup(title, chatBinders.toMutableList(), checkTitle, member))
            }
        }
        val sectionMap = LinkedHashMap<String, ChatGroup>()
        sectionSet.forEach {
            // The LinkedHashMap keeps the sorted order of the set.
            sectionMap[it.client.userId] = it
        }
        listener?.onDataChanged(ChatGroupsState(filter, provider.getKeyword(), loadingState, sectionMap))
    }
}

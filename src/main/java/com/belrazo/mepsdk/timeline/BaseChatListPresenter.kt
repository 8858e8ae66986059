/*
 * Holds the chats that pass hasMembers, keyed by binderId, plus two maps of search hits. It calls
 * refreshSections after each change so a subclass can rebuild its sections from these maps.
 * setChats replaces the chats map, while updateChats, insertChats and removeChats patch it and
 * record an update on loadingState before refreshing. updateChats and insertChats skip the refresh
 * while the provider has a keyword.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatGroup
import app.chatsearch.ModeDataListener
import app.chatsearch.SearchFilterData
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.Locale

abstract class BaseChatListPresenter(
    listener: ModeDataListener?,
    provider: ChatListProvider,
    filterData: SearchFilterData
) : TimelineModePresenter(listener, provider, filterData) {
    /**
     * Insertion-ordered, so replacing an existing binderId keeps that chat's first position.
     */
    protected val chats: MutableMap<String, ChatWrapper> = LinkedHashMap()
    protected val keywordMatches: MutableMap<String, ChatWrapper> = LinkedHashMap()
    protected val memberOnlyChats: MutableMap<String, ChatWrapper> = LinkedHashMap()

    abstract fun hasMembers(chat: ChatWrapper): Boolean

    abstract fun refreshSections()

    override fun onSearch(keyword: String, memberMatched: List<ChatWrapper>, byServer: Boolean) {
        super.onSearch(keyword, memberMatched, byServer)
        keywordMatches.clear()
        memberOnlyChats.clear()
        val query = keyword.lowercase(Locale.ROOT)
        // Title hits come only from chats already held, tested against the lowercased keyword,
        // e.g. "Sales" becomes "sales".
        val titleMatches = chats.filterValues { TimelineModePresenter.util.titleContains(it, query) }
        keywordMatches.putAll(titleMatches)
        // Member hits already found by title are skipped, so a binderId sits in at most one of the
        // two search maps.
        memberMatched.filterNot { titleMatches.containsKey(it.binderId) }.forEach {
            memberOnlyChats[it.binderId] = it
        }
        refreshSections()
    }

    override fun onSearchCleared() {
        super.onSearchCleared()
        keywordMatches.clear()
        memberOnlyChats.clear()
        refreshSections()
    }

    override fun updateChats(chatWrappers: Collection<ChatWrapper>) {
        chatWrappers.forEach { chatItem ->
            if (hasMembers(chatItem)) {
                chats[chatItem.binderId] = chatItem
            } else {
                // A chat that no longer passes hasMembers is dropped by an update.
                chats.remove(chatItem.binderId)
            }
        }
        // During a search the map still changes but no refresh runs, so sections keep showing what
        // the last refresh built.
        if (provider.hasKeyword()) return
        loadingState.setUpdate(8)
        refreshSections()
    }

    override fun setChats(chatWrappers: Collection<ChatWrapper>) {
        chats.clear()
        chatWrappers.filter { hasMembers(it) }.forEach {
            chats[it.binderId] = it
        }
        // Unlike update and insert, a full reset refreshes even while a keyword is set.
        loadingState.resetUpdate(0)
        refreshSections()
    }

    override fun insertChats(chatWrappers: Collection<ChatWrapper>) {
        val insertedItems = chatWrappers.filter { hasMembers(it) }
        if (insertedItems.isEmpty()) return
        insertedItems.forEach { chatItem ->
            chats[chatItem.binderId] = chatItem
        }
        if (provider.hasKeyword()) return
        // Refreshes only if at least one inserted chat passes the current filter.
        if (insertedItems.none { TimelineModePresenter.util.matchesFilter(it, filter) }) return
        loadingState.setUpdate(4)
        refreshSections()
    }

    override fun applyFilter(filter: SearchFilterData) {
        super.applyFilter(filter)
        refreshSections()
    }

    override fun removeChats(chatWrappers: Collection<ChatWrapper>) {
        val removedItems = ArrayList<ChatWrapper>()
        chatWrappers.forEach { chatItem ->
            if (chats.remove(chatItem.binderId) != null) {
                removedItems.add(chatItem)
            }
        }
        // Refreshes only when at least one chat was really held, and does so even during a search;
        // the search maps are left as they were.
        if (removedItems.isEmpty()) return
        loadingState.setUpdate(12)
        refreshSections()
    }

    companion object {
        fun groupComparator(): Comparator<ChatGroup> = sectionComparator

        // Orders sections by their first chat, then by name; never returns 0 so no section is dropped
        val sectionComparator: Comparator<ChatGroup> = Comparator { u, u1 ->
            val chat1 = u.chats[0]
            // Each group compared must hold at least one chat, since index 0 is read.
            val chat2 = u1.chats[0]
            if (chat1.binderId != chat2.binderId) {
                ChatListAdapter.CHAT_COMPARATOR.compare(chat1, chat2)
            } else if (u.name != u1.name) {
                // Names are compared ignoring case first, with case as the tie-break: "Ann" and
                // "ann" tie, then "Ann" sorts first since 'A' is below 'a'.
                u.name.compareTo(u1.name, true).takeIf { it != 0 } ?: u.name.compareTo(u1.name)
            } else {
                -1
            }
        }
    }
}

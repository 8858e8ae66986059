/*
 * Drives the archived-chat search screen: outside a search it sends the provider's chats as one
 * list, and while a keyword is active it sends title matches alongside member matches. Both
 * dispatch paths apply the current filter before sending. Create, update and delete callbacks mark
 * the shared state and resend only when the provider has no keyword. onSearch and onSearchCleared
 * rebuild or clear the match lists, and applyFilter resends whichever view is active.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.MemberMatchSearchState
import app.chatsearch.ModeDataListener
import app.chatsearch.SearchFilterData

/**
 * Title matches are computed locally from provider.getChats(). Member matches arrive in pages through
 * onSearch.
 */
class ArchivedChatSearchPresenter(
    listener: ModeDataListener?,
    provider: ChatListProvider
) : TimelineModePresenter(
    listener,
    provider,
    SearchFilterData()
) {
    private val titleMatches = mutableListOf<ChatWrapper>()
    /**
     * Index of titleMatches by binderId, used to keep a chat that matched by title out of the
     * member list.
     */
    private val titleMatchedById = mutableMapOf<String, ChatWrapper>()
    /**
     * Accumulates every member page of the current search so applyFilter can resend the whole set.
     */
    private val memberMatches = mutableListOf<ChatWrapper>()

    /**
     * Sends the non-search view with an empty keyword and no member matches, passing refresh on
     * unchanged.
     */
    private fun dispatchSearchResults(refresh: Boolean) {
        listener?.onDataChanged(
            MemberMatchSearchState(
                filter,
                "",
                state,
                provider.getChats().filter {
                    !it.userBinder().isArchived && TimelineModePresenter.matchesFilter(
                        it,
                        filter
                    )
                },
                emptyList()
            ),
            refresh
        )
    }

    /**
     * Title matches always go out in full while memberList may be just the latest page; the last
     * argument is the inverse of refresh.
     */
    private fun dispatchMemberMatches(
        memberList: List<ChatWrapper>,
        refresh: Boolean
    ) {
        listener?.onDataChanged(
            MemberMatchSearchState(
                filter,
                provider.getKeyword(),
                state,
                titleMatches.filter { TimelineModePresenter.matchesFilter(it, filter) },
                memberList.filter { TimelineModePresenter.matchesFilter(it, filter) },
                !refresh
            )
        )
    }

    override fun onSearch(
        keyword: String,
        memberMatched: List<ChatWrapper>,
        refresh: Boolean
    ) {
        super.onSearch(keyword, memberMatched, refresh)
        // A refresh starts a new search: title matches are recomputed by case-insensitive
        // substring and earlier member pages are discarded. Example: keyword "TEAM" becomes "team"
        // and matches the title "Design Team"; a member page [Design Team, Sales] then yields diff
        // [Sales].
        if (refresh) {
            val caseInsensitiveKeyword = keyword.lowercase()
            titleMatches.apply {
                clear()
                titleMatchedById.clear()
                val chats = provider.getChats().filter {
                    it.title.lowercase()
                        .contains(caseInsensitiveKeyword)
                }
                addAll(chats)
                for (chat in this) {
                    titleMatchedById[chat.binderId] = chat
                }
            }
            memberMatches.clear()
        }
        // Only this page's chats that did not match by title are accumulated and dispatched.
        val diff = memberMatched.filterNot { titleMatchedById.containsKey(it.binderId) }
        memberMatches.addAll(diff)
        dispatchMemberMatches(diff, refresh)
    }

    override fun onSearchCleared() {
        super.onSearchCleared()
        titleMatches.clear()
        titleMatchedById.clear()
        memberMatches.clear()
        dispatchSearchResults(false)
    }

    /**
     * Ignored while a keyword is active; otherwise the state is marked with this event's code and
     * the full list is resent without refresh.
     */
    override fun onItemsUpdated(chatWrappers: Collection<ChatWrapper>) {
        if (provider.hasKeyword()) {
            // "Not need to handle updated event when searching"
            return
        }

        state.markChanged(8)
        dispatchSearchResults(false)
    }

    /**
     * Resets the state status and sends with refresh=true, even while a keyword is active.
     */
    override fun onItemsInitialized(chatWrappers: Collection<ChatWrapper>) {
        state.setStatus(0)
        dispatchSearchResults(true)
    }

    override fun onItemsCreated(chatWrappers: Collection<ChatWrapper>) {
        if (provider.hasKeyword()) {
            // "Not need to handle add event when searching"
            return
        }

        state.markChanged(4)
        dispatchSearchResults(false)
    }

    /**
     * During a search, all accumulated member matches are resent with refresh=true, so the last
     * argument of the state is false.
     */
    override fun applyFilter(filter: SearchFilterData) {
        super.applyFilter(filter)
        if (provider.hasKeyword()) {
            dispatchMemberMatches(memberMatches, true)
        } else {
            dispatchSearchResults(false)
        }
    }

    override fun onItemsDeleted(chatWrappers: Collection<ChatWrapper>) {
        if (provider.hasKeyword()) {
            // "Not need to handle removed event when searching"
            return
        }

        state.markChanged(12)
        dispatchSearchResults(false)
    }

    override val pageSize: Int
        get() = 20
}

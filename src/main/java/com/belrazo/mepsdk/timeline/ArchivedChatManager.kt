/*
 * Keeps the archived-chat list for the timeline as two insertion-ordered maps: chats archived
 * manually, fed by the binder collection callbacks, and chats archived automatically, added from
 * feed items. It publishes their concatenation, manual first, into the shared LiveData. A
 * non-empty keyword switches it into search mode, where title and member match maps are filled
 * page by page from feed items, and the update, create and delete callbacks still change the maps
 * but post nothing. resetSearch leaves search mode and republishes the full list, while
 * onUnarchivedCreated drops unarchived chats from every map and republishes whichever view is
 * active. All posts go through postValue, so callers may be on any thread.
 */
package com.belrazo.mepsdk.timeline

import androidx.lifecycle.MutableLiveData
import app.chatsearch.ChatSearchResult
import app.core.ClientFactory
import app.core.BinderCollectionListener
import app.feed.BoardFeed.FeedItem
import app.model.BinderMember
import app.model.UserBinder
import com.belrazo.util.Log

class ArchivedChatManager(
    private val manualArchivedRepository: ArchivedChatRepository,
    private val archivedData: MutableLiveData<ChatSearchResult>
) : BinderCollectionListener<ChatWrapper> {

    /**
     * Keyed by binderId; insertion order fixes the order of the published list, and putting an
     * existing key again keeps its original position.
     */
    private val manualArchivedChatMap = LinkedHashMap<String, ChatWrapper>()
    /**
     * Filled by addAutoArchived under the feed item's boardId, but removed by the chat's binderId
     * in onItemsCreated and onUnarchivedCreated.
     */
    private val autoArchivedChatMap = LinkedHashMap<String, ChatWrapper>()
    /**
     * Empty means not searching (see isSearching); only search and resetSearch assign it.
     */
    private var keyword: String = ""
    /**
     * Keyed by binderId, but the collect methods check membership by the feed item's boardId.
     */
    private val titleMatchedMap = LinkedHashMap<String, ChatWrapper>()
    private val memberMatchedMap = LinkedHashMap<String, ChatWrapper>()

    /**
     * Upserts each chat by binderId, then republishes manual plus auto chats unless a search is
     * running; in that case the change stays in the map until the next non-search post.
     */
    override fun onItemsUpdated(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "manual archived updated, size=${chatWrappers.size}")
        for (chat in chatWrappers) {
            manualArchivedChatMap[chat.binderId] = chat
        }
        if (isSearching()) {
            return
        }

        val chats = (manualArchivedChatMap.values + autoArchivedChatMap.values)
        archivedData.postValue(ChatSearchResult(chats))
    }

    /**
     * Starts over: both maps are emptied, so auto-archived chats are dropped as well, and only the
     * manual ones are reloaded; nothing is posted here.
     */
    override fun onItemsInitialized(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "manual archived init, size=${chatWrappers.size}")
        manualArchivedChatMap.clear()
        autoArchivedChatMap.clear()
        for (chat in chatWrappers) {
            manualArchivedChatMap[chat.binderId] = chat
        }
    }

    /**
     * Republishes outside search mode; without the removal below, a chat present in both maps
     * would be published twice.
     */
    override fun onItemsCreated(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "manual archived created, size=${chatWrappers.size}")
        for (chat in chatWrappers) {
            manualArchivedChatMap[chat.binderId] = chat

            // a manually archived chat is no longer kept as auto archived
            autoArchivedChatMap.remove(chat.binderId)
        }
        if (isSearching()) {
            return
        }

        val chats = (manualArchivedChatMap.values + autoArchivedChatMap.values)
        archivedData.postValue(ChatSearchResult(chats))
    }

    /**
     * Turns one page of title-matched feed items into wrappers. Items whose boardId is already
     * recorded are skipped, an existing manual wrapper is reused, and otherwise a new wrapper is
     * built for the current user's binder. Only the newly added wrappers are returned; for
     * example, page [A, B] with A already matched returns [B].
     */
    fun collectTitleMatches(items: List<FeedItem>): List<ChatWrapper> {
        val unloadedList = items.filter { !titleMatchedMap.containsKey(it.boardId) }
        val loadedList = unloadedList.map { feed ->
            val binder: UserBinder = UserBinder(
                ClientFactory.getInstance().getCurrentUserId(),
                feed.userBoardId
            )
            manualArchivedChatMap[feed.boardId]
                ?: ChatWrapper.create(binder, false)
        }
        for (chat in loadedList) {
            titleMatchedMap[chat.binderId] = chat
        }
        return loadedList
    }

    fun collectMemberMatches(items: List<FeedItem>): List<ChatWrapper> {
        // chats already matched by title are skipped
        val unloadedList = items.filter { !titleMatchedMap.containsKey(it.boardId) }
        val loadedList = unloadedList.map { feed ->
            val binder: UserBinder = UserBinder(
                ClientFactory.getInstance().getCurrentUserId(),
                feed.userBoardId
            )
            val chat =
                manualArchivedChatMap[feed.boardId]
                    ?: ChatWrapper.create(binder, false)
            // Pending members are the freshly built binder's inner members followed by its teams;
            // the assignment also changes a reused manual wrapper in place.
            val pendingMembers = buildList<BinderMember> {
                addAll(binder.innerBinder.members)
                addAll(binder.innerBinder.teams)
            }
            chat.pendingMembers = pendingMembers
            chat
        }
        for (chat in loadedList) {
            memberMatchedMap[chat.binderId] = chat
        }
        return loadedList
    }

    fun resetSearch() {
        this.keyword = ""
        titleMatchedMap.clear()
        memberMatchedMap.clear()
        // The manual list is taken from the repository rather than the local map, and replaceAll
        // is set so the posted list stands in for the earlier search results.
        val chats = (manualArchivedRepository.getArchivedChats() + autoArchivedChatMap.values)
        archivedData.postValue(ChatSearchResult(chats, replaceAll = true))
    }

    fun search(keyword: String): List<ChatWrapper> {
        titleMatchedMap.clear()
        memberMatchedMap.clear()
        // From here on, the update, create and delete callbacks stop posting until resetSearch
        // empties the keyword.
        this.keyword = keyword
        return titleMatchedMap.values.toList()
    }

    /**
     * Removal from either archive map sets manualRemoved, and removal from either match map sets
     * searchRemoved; only the flag for the active mode triggers a post. Example: a chat held only
     * in autoArchivedChatMap and titleMatchedMap with no keyword posts the archive list without
     * it, while with a keyword it posts both match lists with replaceAll.
     */
    fun onUnarchivedCreated(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "onUnarchivedCreated, size=${chatWrappers.size}")
        var manualRemoved = false
        var searchRemoved = false
        for (chat in chatWrappers) {
            if (manualArchivedChatMap.remove(chat.binderId) != null) {
                manualRemoved = true
            }
            if (autoArchivedChatMap.remove(chat.binderId) != null) {
                manualRemoved = true
            }
            if (titleMatchedMap.remove(chat.binderId) != null) {
                searchRemoved = true
            }
            if (memberMatchedMap.remove(chat.binderId) != null) {
                searchRemoved = true
            }
        }
        if (isSearching()) {
            if (searchRemoved) {
                val result = ChatSearchResult(
                    keyword = keyword,
                    titleMatched = titleMatchedMap.values.toList(),
                    memberMatched = memberMatchedMap.values.toList(),
                    replaceAll = true
                )
                archivedData.postValue(result)
            }
        } else {
            if (manualRemoved) {
                val chats = manualArchivedChatMap.values + autoArchivedChatMap.values
                archivedData.postValue(ChatSearchResult(chats, replaceAll = true))
            }
        }
    }

    /**
     * Records feed items as auto-archived unless they are already manual, and replaces any earlier
     * auto wrapper for the same boardId. fullUpdate posts the whole list; otherwise only this
     * call's new wrappers are posted, flagged replaceAll=false. Unlike the collection callbacks,
     * it posts even in search mode.
     */
    fun addAutoArchived(
        items: List<FeedItem>,
        fullUpdate: Boolean
    ) {
        // chats that are already manually archived are not added again
        val differences = items.filter { !manualArchivedChatMap.containsKey(it.boardId) }
        val loadedList = differences.map { feed ->
            val binder: UserBinder = UserBinder(
                ClientFactory.getInstance().getCurrentUserId(),
                feed.userBoardId
            )
            ChatWrapper.create(binder, false).also {
                autoArchivedChatMap[feed.boardId] = it
            }
        }

        archivedData.postValue(
            if (fullUpdate) {
                ChatSearchResult(manualArchivedChatMap.values + autoArchivedChatMap.values)
            } else {
                ChatSearchResult(loadedList, replaceAll = false)
            }
        )

    }

    /**
     * Removes from the manual map only, so an auto-archived chat under the same key stays listed.
     */
    override fun onItemsDeleted(chatWrappers: Collection<ChatWrapper>) {
        Log.d(TAG, "manual archived deleted, size=${chatWrappers.size}")
        for (chat in chatWrappers) {
            manualArchivedChatMap.remove(chat.binderId)
        }

        if (isSearching()) {
            return
        }

        val chats = (manualArchivedChatMap.values + autoArchivedChatMap.values)
        archivedData.postValue(ChatSearchResult(chats))
    }

    private fun isSearching(): Boolean = keyword.isNotEmpty()

    companion object {
        private val TAG = ArchivedChatManager::class.java.simpleName
    }
}

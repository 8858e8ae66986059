package com.belrazo.mepsdk.timeline

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.chatsearch.ChatSearchResult
import app.core.AppContext
import app.feed.BoardFeed.FeedItem

/**
 * The archived screen's data: chats archived by hand (from the archived collection), chats the
 * org archives automatically (no activity within its threshold), and title/member search matches.
 */
class ArchivedConversationsViewModel : ViewModel() {
    val errorCode = MutableLiveData<Int>()
    val progressing = MutableLiveData(false)
    val loading = MutableLiveData(false)
    val searchResults = MutableLiveData<ChatSearchResult>()
    var keyword: String = ""
        private set

    private val repository = SdkArchivedChatRepository
    private val manager = ArchivedChatManager(repository, searchResults)

    init {
        repository.addCollectionListener(manager)
        val archived = repository.getArchivedChats()
        manager.onItemsInitialized(archived)
        searchResults.value = ChatSearchResult(archived)
        loadMore(true)
    }

    /** Adds the chats idle for longer than the org's auto-archive threshold (none when it is 0). */
    fun loadMore(fullUpdate: Boolean) {
        val threshold = AppContext.getInstance().getSession().getGroup()?.userBoardsAutoArchiveThreshold ?: 0L
        if (threshold <= 0) return
        val cutoff = System.currentTimeMillis() - threshold
        val idle = AppContext.getInstance().getBinderManager().getBinders()
            .filter { !it.isArchived && it.updatedTime in 1 until cutoff }
            .map { FeedItem(it.boardId, it.id) }
        manager.addAutoArchived(idle, fullUpdate)
    }

    /** Matches the archived chats by title, then by member name; an empty keyword ends the search. */
    fun search(text: String, loadMore: Boolean) {
        val query = text.trim()
        if (query.isEmpty()) {
            reset()
            return
        }
        if (loadMore && query == keyword) return
        keyword = query
        manager.search(query)
        val archived = repository.getArchivedChats()
        val byTitle = archived.filter { it.title.orEmpty().contains(query, ignoreCase = true) }
        val byMember = archived.filter { chat ->
            chat !in byTitle && chat.members.any { it.name.orEmpty().contains(query, ignoreCase = true) }
        }
        searchResults.value = ChatSearchResult(
            keyword = query,
            titleMatched = manager.collectTitleMatches(byTitle.map { FeedItem(it.binderId, it.userBinder().id) }),
            memberMatched = manager.collectMemberMatches(byMember.map { FeedItem(it.binderId, it.userBinder().id) })
        )
    }

    fun reset() {
        keyword = ""
        manager.resetSearch()
    }

    /** Drops a shown error and the progress state. */
    fun clear() {
        errorCode.value = null
        progressing.value = false
    }

    override fun onCleared() {
        repository.removeCollectionListener(manager)
    }
}

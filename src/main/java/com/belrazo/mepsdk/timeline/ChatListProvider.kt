/*
 * Keeps an id-keyed cache of chat wrappers in step with the collection callbacks and forwards each
 * change to one optional SearchListener. It also turns search feed items into wrappers that carry
 * pending member lists. setChats replaces the whole cache, while insertChats and updateChats add
 * or overwrite entries by id and removeChats deletes them. search can only return wrappers that
 * are already cached, so it depends on earlier collection callbacks. The keyword and search
 * results stay in place until clearSearch runs.
 */
package com.belrazo.mepsdk.timeline

import app.core.ClientFactory
import app.model.BinderMember
import app.model.UserBinder
import app.meet.ItemService2
import app.core.BinderCollectionListener
import org.greenrobot.eventbus.EventBus
import event.BusEvent

class ChatListProvider(private val chatWrapperRepository: ArchivedChatRepository) : BinderCollectionListener<ChatWrapper> {
    /**
     * Keyed by wrapper id, so a later wrapper with the same id replaces the earlier one.
     */
    private val wrappersById = mutableMapOf<String, ChatWrapper>()
    private val searchResultsById = mutableMapOf<String, ChatWrapper>()
    /**
     * An empty string means no search is active; only a search call with reset true changes it.
     */
    private var keyword: String = ""
    private var listener: SearchListener? = null

    interface SearchListener : BinderCollectionListener<ChatWrapper> {
        fun onSearch(keyword: String, chats: List<ChatWrapper>, reset: Boolean)
        fun onSearchCleared()
    }

    override fun removeChats(chats: Collection<ChatWrapper>) {
        chats.forEach { wrapper -> wrappersById.remove(wrapper.id) }
        listener?.removeChats(chats)
    }

    fun hasKeyword(): Boolean {
        return keyword.isNotEmpty()
    }

    override fun updateChats(chats: Collection<ChatWrapper>) {
        chats.forEach { wrapper -> wrappersById[wrapper.id] = wrapper }
        // Posts the updated chats' user binders on the default EventBus before the listener is
        // told.
        EventBus.getDefault().post(BusEvent(chats.map { wrapper -> wrapper.userBinder() }, 220))
        listener?.updateChats(chats)
    }

    override fun setChats(chats: Collection<ChatWrapper>) {
        // Clearing first makes this a full replacement, so ids missing from the new collection
        // drop out.
        wrappersById.clear()
        chats.forEach { wrapper -> wrappersById[wrapper.id] = wrapper }
        listener?.setChats(chats)
    }

    override fun insertChats(chats: Collection<ChatWrapper>) {
        chats.forEach { wrapper -> wrappersById[wrapper.id] = wrapper }
        listener?.insertChats(chats)
    }

    fun clearSearch() {
        keyword = ""
        searchResultsById.values.forEach { it.pendingMembers = emptyList() }
        searchResultsById.clear()
        listener?.onSearchCleared()
    }

    fun setListener(listener: SearchListener?) {
        this.listener = listener
        // Seeds the new listener at once from the repository's chats, not from wrappersById.
        listener?.setChats(chatWrapperRepository.chats)
    }

    fun search(keyword: String, items: List<ItemService2.FeedItem>, reset: Boolean) {
        // Drops feed items whose binderId is not cached. For each match, a UserBinder is built
        // from the current user and the item's board, and its members plus teams become
        // pendingMembers. This changes the cached wrapper in place.
        val chats = items.mapNotNull { item ->
            wrappersById[item.binderId]?.also { wrapper ->
                val searchUserBinder = UserBinder(ClientFactory.getInstance().currentUser, item.board)
                val contacts = buildList<BinderMember> {
                    addAll(searchUserBinder.innerBinder.memberList)
                    addAll(searchUserBinder.innerBinder.teams)
                }
                wrapper.pendingMembers = contacts
            }
        }
        // With reset false, results add to earlier ones and the stored keyword stays. For example,
        // a reset call with "ann" followed by a non-reset page adds more results under "ann".
        if (reset) {
            searchResultsById.clear()
            this.keyword = keyword
        }
        chats.forEach { chat -> searchResultsById[chat.id] = chat }
        listener?.onSearch(keyword, chats, reset)
    }

    fun getChats(): List<ChatWrapper> {
        // Reads from the repository rather than the local cache.
        return chatWrapperRepository.chats
    }

    fun getKeyword(): String {
        return keyword
    }
}

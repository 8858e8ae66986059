package com.belrazo.mepsdk.timeline

import app.core.BinderCollectionListener
import app.model.UserBinder

/**
 * Conversations of one binder list (registerListener), wrapped as ChatWrapper for collection
 * listeners: the whole list when it loads, then additions, changes and removals.
 */
abstract class ArchivedChatRepository {
    private val wrappers = LinkedHashMap<String, ChatWrapper>()
    private val feeds = HashMap<BinderCollectionListener<ChatWrapper>, BinderCollectionListener<UserBinder>>()

    abstract fun registerListener(listener: BinderCollectionListener<UserBinder>)
    abstract fun unregisterListener(listener: BinderCollectionListener<UserBinder>)

    @get:JvmName("chatList")
    val chats: List<ChatWrapper> get() = wrappers.values.sortedWith(CHAT_COMPARATOR)

    /** The list's chats: read from the source where it can say, else as the listeners last saw them. */
    fun getChats(): List<ChatWrapper> = currentBinders()?.let { wrap(it) } ?: chats

    /** The list's binders as they are now, where the source can read them; null otherwise. */
    protected open fun currentBinders(): Collection<UserBinder>? = null

    /** Read from the source when it can say, so chats of an earlier session are never listed. */
    fun getArchivedChats(): List<ChatWrapper> =
        (currentBinders()?.let { wrap(it) } ?: chats).filter { it.userBinder().isArchived }

    open fun addListener(listener: BinderCollectionListener<UserBinder>) = registerListener(listener)

    open fun removeListener(listener: BinderCollectionListener<UserBinder>) = unregisterListener(listener)

    private fun wrap(binders: Collection<UserBinder>) = binders.map { b ->
        ChatWrapper.create(b, true).also { wrappers[it.id] = it }
    }

    fun addCollectionListener(listener: BinderCollectionListener<ChatWrapper>) {
        if (feeds.containsKey(listener)) return
        val feed = object : BinderCollectionListener<UserBinder> {
            override fun onLoaded(items: Collection<UserBinder>) {
                wrappers.clear()
                listener.setChats(wrap(items))
            }

            override fun onAdded(items: Collection<UserBinder>) = listener.insertChats(wrap(items))

            override fun onChanged(items: Collection<UserBinder>) = listener.updateChats(wrap(items))

            override fun onRemoved(items: Collection<UserBinder>) =
                listener.removeChats(items.map { wrappers.remove(it.boardId) ?: wrappers.remove(it.id) ?: ChatWrapper.create(it, false) })
        }
        feeds[listener] = feed
        addListener(feed)
    }

    fun removeCollectionListener(listener: BinderCollectionListener<ChatWrapper>) {
        feeds.remove(listener)?.let { removeListener(it) }
    }

    abstract class ListenerRegistry : ArchivedChatRepository() {
        abstract override fun addListener(listener: BinderCollectionListener<UserBinder>)
        abstract override fun removeListener(listener: BinderCollectionListener<UserBinder>)
        override fun registerListener(listener: BinderCollectionListener<UserBinder>) = addListener(listener)
        override fun unregisterListener(listener: BinderCollectionListener<UserBinder>) = removeListener(listener)
    }

    companion object {
        /** Latest activity first; distinct chats never compare equal. */
        @JvmField
        val CHAT_COMPARATOR: Comparator<ChatWrapper> = Comparator { a, b ->
            when {
                a == b -> 0
                a.timestamp != b.timestamp -> b.timestamp.compareTo(a.timestamp)
                else -> a.id.compareTo(b.id).takeIf { it != 0 } ?: -1
            }
        }
    }
}

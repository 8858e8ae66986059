/*
 * Base for chat-list mode presenters that receive ChatListProvider search events. It holds an
 * UpdateBy loading state and a SearchFilterData that it changes in place. Companion helpers group
 * chats into comparator-ordered sets and test a chat against the filter toggles. Search start,
 * search clear and filter changes each call resetUpdate, with a code chosen from whether a keyword
 * is active and whether the filter canSearch. Subclasses reach the listener, filter and state
 * through protected getters, and detach drops the listener.
 */
package com.belrazo.mepsdk.timeline

import com.belrazo.util.Log
import app.chatsearch.ModeDataListener
import app.chatsearch.SearchFilterData
import app.chatsearch.UpdateBy
import app.util.BinderUtil
import java.util.TreeSet

abstract class TimelineModePresenter(
    @get:JvmName("modeListener") @set:JvmName("modeListener") protected var listener: ModeDataListener?,
    protected val provider: ChatListProvider,
    private val filterData: SearchFilterData
) : ChatListProvider.SearchListener {
    // Reset with 0 when nothing is searched or filtered, 1 for filtered results, 2 while searching
    @get:JvmName("updateBy") protected var loadingState = UpdateBy()
    /**
     * state and filter return the same objects as loadingState and filterData, under JVM names for
     * Java callers.
     */
    @get:JvmName("updateState") protected val state: UpdateBy get() = loadingState
    @get:JvmName("filterData") protected val filter: SearchFilterData get() = filterData

    companion object Util {
        private val TAG = TimelineModePresenter::class.java.simpleName
        /**
         * Returns the companion object itself.
         */
        val util get() = this

        fun addToGroup(
            map: MutableMap<String, TreeSet<ChatWrapper>>,
            key: String,
            chat: ChatWrapper
        ) {
            // A TreeSet is created only for a new key. A chat the comparator ranks equal to one
            // already present is not added.
            map.getOrPut(key) { TreeSet(ArchivedChatRepository.CHAT_COMPARATOR) }
                .add(chat)
        }

        fun titleContains(chatWrapper: ChatWrapper, keyword: String): Boolean {
            // Only the title is lowercased and the keyword is used as given. "Budget" matches
            // "bud" but not "Bud".
            return chatWrapper.title.lowercase().contains(keyword)
        }

        /**
         * Each enabled toggle group can exclude a chat; the result is true only when nothing
         * excludes it.
         */
        fun matchesFilter(chatWrapper: ChatWrapper, filter: SearchFilterData): Boolean {
            if (filter.getUnreadChecked() && chatWrapper.getCount() <= 0) {
                return false
            }
            // Unchecked client drops privileged chats, and unchecked internal drops non-privileged
            // ones. Client alone keeps non-privileged chats, both keep all, and neither applies no
            // restriction.
            if (filter.hasMemberTypeFilter()) {
                val showPrivilegedChats = filter.getClientChecked() || filter.getInternalChecked()
                if (showPrivilegedChats) {
                    if (!filter.getClientChecked() && chatWrapper.isPrivileged()) {
                        return false
                    }
                    if (!filter.getInternalChecked() && !chatWrapper.isPrivileged()) {
                        return false
                    }
                }
            }
            // Same pattern: unchecked direct drops chat binders, unchecked flow drops archived
            // chats and unchecked group drops plain boards. If none is checked, nothing is
            // dropped.
            if (filter.hasChatTypeFilter()) {
                val showCategoryChats = filter.getDirectChecked() || filter.getFlowChecked() || filter.getGroupChecked()
                if (showCategoryChats) {
                    if (!filter.getDirectChecked() && BinderUtil.isChatBinder(chatWrapper.userBinder())) {
                        return false
                    }
                    if (!filter.getFlowChecked() && chatWrapper.isArchived()) {
                        return false
                    }
                    if (!filter.getGroupChecked() && chatWrapper.userBinder().isPlainBoard()) {
                        return false
                    }
                }
            }
            return true
        }
    }

    override fun onSearch(keyword: String, memberMatched: List<ChatWrapper>, reset: Boolean) {
        Log.d(TAG, "conversations: start searching")
        // Ignores the keyword and results; it only moves the state to searching.
        loadingState.resetUpdate(2)
    }

    override fun onSearchCleared() {
        val clearedAll = filterData.canSearch()
        if (clearedAll) {
            Log.d(TAG, "conversations: stop searching")
        } else {
            Log.d(TAG, "conversations: stop searching with filtered results")
        }
        loadingState.resetUpdate(
            if (clearedAll) {
                0
            } else {
                1
            }
        )
    }

    /**
     * Copies each toggle into the owned filterData instead of swapping the reference, so getFilter
     * keeps returning the same instance.
     */
    open fun applyFilter(filter: SearchFilterData) {
        this.filterData.setUnreadChecked(filter.getUnreadChecked())
        this.filterData.setClientChecked(filter.getClientChecked())
        this.filterData.setInternalChecked(filter.getInternalChecked())
        this.filterData.setDirectChecked(filter.getDirectChecked())
        this.filterData.setGroupChecked(filter.getGroupChecked())
        this.filterData.setFlowChecked(filter.getFlowChecked())
        if (!filter.canSearch()) {
            Log.d(TAG, "conversations: apply filters")
        } else if (provider.hasKeyword()) {
            Log.d(TAG, "conversations: reset filters with searched results")
        } else {
            Log.d(TAG, "conversations: reset filters")
        }
        // A filter that cannot search gives 1, and so does an active keyword. Otherwise the code
        // is 0. Clearing all toggles while "ann" is searched therefore gives 1.
        val reason = if (!filter.canSearch()) {
            1
        } else if (provider.hasKeyword()) {
            1
        } else {
            0
        }
        loadingState.resetUpdate(reason)
    }

    /**
     * Defaults to 200; subclasses can override it.
     */
    open val pageSize: Int
        get() {
            return 200
        }

    fun detach() {
        // Afterwards getListener returns null, so subclass calls made through getListener()?. do
        // nothing.
        listener = null
    }

    protected fun getFilter(): SearchFilterData {
        return filterData
    }

    protected fun getListener(): ModeDataListener? {
        return listener
    }

    protected fun getLoadingState(): UpdateBy {
        return loadingState
    }
}

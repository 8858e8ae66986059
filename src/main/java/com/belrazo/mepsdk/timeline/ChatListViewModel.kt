package com.belrazo.mepsdk.timeline

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.meet.BinderService
import app.meet.ResultCallback

/**
 * The unarchive screen's data: the archived chats (all of them, or those whose title matches the
 * search) and the state of an unarchive request: 0 idle, 1 unarchiving, 2 done, -1 the service
 * refused it, -2 no answer came (connection), -3 only some of the chats were unarchived.
 */
class ChatListViewModel : ViewModel() {
    val items = MutableLiveData<List<ChatWrapper>>(emptyList())
    val state = MutableLiveData(0)
    private var keyword = ""

    init {
        reload()
    }

    /** The whole archived list again, as the chats are now. */
    fun reload() {
        keyword = ""
        publish()
    }

    fun search(query: String) {
        keyword = query.trim()
        publish()
    }

    private fun publish() {
        val chats = SdkArchivedChatRepository.getArchivedChats().sortedWith(ArchivedChatRepository.CHAT_COMPARATOR)
        items.value = if (keyword.isEmpty()) chats else chats.filter { it.title.orEmpty().contains(keyword, ignoreCase = true) }
    }

    /** Moves the chats back to the timeline. */
    fun unarchive(chats: List<ChatWrapper>) {
        if (chats.isEmpty()) return
        state.value = 1
        val ids = chats.map { it.binderId }
        BinderService.getInstance().makeUserBindersInteractor().addMembers(ids, false, object : ResultCallback<List<String>> {
            override fun onSuccess(done: List<String>) {
                state.value = if (done.containsAll(ids)) 2 else -3
                publish()
            }

            override fun onError3(errorCode: Int, message: String?) {
                state.value = if (errorCode <= 0) -2 else -1
            }
        })
    }
}

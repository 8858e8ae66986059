/*
 * Shows archived chats in one RecyclerView. A ConcatAdapter chains a search row with the archived
 * list, or, while a keyword is active, with title-match and member-match sections, each under its
 * own header. Typing is debounced through a main-thread Handler before the shared
 * ArchivedConversationsViewModel is asked to search. Reaching the bottom of the list asks it for
 * more rows. Each searchResults value either replaces or extends the adapters, depending on
 * fullUpdate, after which the chained adapters are rearranged and the empty view is updated;
 * loading, progress and error LiveData drive a placeholder row, a progress view and a snackbar.
 */
package com.belrazo.mepsdk.timeline

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import app.chatsearch.ChatSearchResult
import app.chatsearch.ChatTapListener
import app.chatsearch.HeaderAdapter
import app.chatsearch.PlaceholderAdapter
import app.chatsearch.SearchAdapter
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log

class ArchivedConversationsFragment : BaseFragment() {

    companion object {

        private val TAG = ArchivedConversationsFragment::class.java.simpleName
    }

    /**
     * Debounce target: it reads the query when it fires, so it searches whatever the box holds
     * then, not the text that scheduled it.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            viewModel.search(searchAdapter.queryText(), false)
        }
    }

    private val chatListener = object : ChatTapListener {
        // Opens the tapped chat, then clears the query 500 ms later on the same handler.
        // onDestroyView drops that pending clear if the view goes first.
        override fun onChatTapped(chat: ChatWrapper) {
            OpenChat(requireActivity(), null).openBinder(chat.chat)
            handler.postDelayed({ clearSearch() }, 500)
        }

        private fun clearSearch() {
            searchAdapter.clearQuery()
        }
    }

    private val searchListener = object : SearchView.OnQueryTextListener {
        // Each change cancels any pending debounced search. Empty text searches with an empty
        // keyword at once. Non-blank text schedules a search SEARCH_DELAY later, so typing a, ab
        // and abc within 500 ms yields one search for abc. Whitespace-only text only cancels.
        override fun onQueryTextChange(newText: String?): Boolean {
            handler.removeMessages(MSG_SEARCH)
            if (newText.isNullOrEmpty()) {
                viewModel.search("", false)
            } else if (newText.trim().isNotEmpty()) {
                handler.sendEmptyMessageDelayed(MSG_SEARCH, SEARCH_DELAY)
            }
            return true
        }

        // Cancels the pending debounce so the submitted query is not searched twice. The keyboard
        // is hidden even when the query is blank.
        override fun onQueryTextSubmit(query: String?): Boolean {
            handler.removeMessages(MSG_SEARCH)
            searchAdapter.dismissKeyboard()
            if (query.isNullOrBlank()) return true
            viewModel.search(query, false)
            return true
        }
    }

    /**
     * Plain archived list shown while no keyword is active. It and the two result adapters share
     * chatListener and are created once per fragment, so their rows persist across view
     * recreation.
     */
    private val archivedAdapter = ChatListAdapter(chatListener, null)

    private val loadingAdapter = PlaceholderAdapter()

    /**
     * Title-match header and list; applySearchResults keeps them at indexes 1 and 2, right after
     * the search row.
     */
    private val titleHeaderAdapter = HeaderAdapter(StringRes.archived_title_matches)

    private val titleResultsAdapter = ChatListAdapter(chatListener, null)

    private val memberHeaderAdapter = HeaderAdapter(StringRes.archived_member_matches)

    private val memberResultsAdapter = ChatListAdapter(chatListener, null)

    /**
     * Scoped to the activity's ViewModelProvider, so it is shared within the hosting activity and
     * outlives this fragment's views.
     */
    private lateinit var viewModel: ArchivedConversationsViewModel
    private lateinit var searchAdapter: SearchAdapter
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var emptyTitleView: TextView
    private lateinit var emptySubtitleView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        viewModel = ViewModelProvider(requireActivity()).get(ArchivedConversationsViewModel::class.java)

        searchAdapter = SearchAdapter(requireContext(), searchListener)

        // The search row stays at index 0; every other adapter is added or removed after it.
        concatAdapter = ConcatAdapter(searchAdapter, archivedAdapter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_archived_conversations, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes any items already in the menu so only this screen's menu is shown.
        menu.clear()
        inflater.inflate(MenuRes.menu_archived_conversations, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending debounced searches and delayed query clears so none runs after the view
        // is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for any item, so selections are not passed further.
        when (item.itemId) {
            IdRes.archived_menu_action -> {
                // keyword is read only after reset and clear, so the search row reflects the view
                // model after both calls.
                viewModel.reset()
                viewModel.clear()
                searchAdapter.setQuery(viewModel.keyword)
                findNavController().navigate(IdRes.archived_action_destination)
            }
        }

        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<MaterialToolbar>(IdRes.archived_binders_toolbar)
        (requireActivity() as AppCompatActivity).apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener(::onNavigationClicked)

        recyclerView = view.findViewById(IdRes.archived_binders_list)
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setLayoutManager(layoutManager)
        // Every scroll state change hides the keyboard. More data is requested only when scrolling
        // settles to idle with the final row visible, and itemCount counts rows from every chained
        // adapter, headers and placeholder included.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                searchAdapter.dismissKeyboard()
                if (RecyclerView.SCROLL_STATE_IDLE != newState) return
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
                    // With a query present the search is re-run with true; otherwise the archived
                    // list pages through loadMore(false).
                    if (hasSearchText()) {
                        viewModel.search(searchAdapter.queryText(), true)
                    } else {
                        viewModel.loadMore(false)
                    }
                }
            }
        })
        recyclerView.setAdapter(concatAdapter)
        emptyView = view.findViewById(IdRes.archived_binders_empty)
        emptyTitleView = view.findViewById(IdRes.archived_empty_title)
        emptySubtitleView = view.findViewById(IdRes.archived_empty_subtitle)
        val progressView = view.findViewById<View>(IdRes.archived_binders_progress)

        // viewLifecycleOwner detaches these observers in onDestroyView; they are registered again
        // on the next onViewCreated.
        viewModel.errorCode.observe(viewLifecycleOwner) {
            showErrorSnackbar(view, it)
        }
        viewModel.progressing.observe(viewLifecycleOwner) {
            setProgressVisible(progressView, it)
        }
        viewModel.loading.observe(viewLifecycleOwner) {
            toggleLoadingAdapter(it)
        }
        viewModel.searchResults.observe(viewLifecycleOwner) {
            onArchivedDataChanged(it)
        }
    }

    private fun onNavigationClicked(ignored: View) {
        requireActivity().finish()
    }

    /**
     * Checks emptiness, not blankness, so a query of only spaces still sends scrolling down the
     * search path.
     */
    private fun hasSearchText(): Boolean {
        return searchAdapter.queryText().isNotEmpty()
    }

    private fun onArchivedDataChanged(data: ChatSearchResult) {
        // An empty keyword means plain archived data; any other keyword selects the two-section
        // search layout.
        if (data.keyword.isEmpty()) {
            applyArchivedData(data)
        } else {
            applySearchResults(data)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun applyArchivedData(data: ChatSearchResult) {
        Log.d(TAG, "archived data updated: full_update=${data.fullUpdate}, size=${data.chats.size}")
        // fullUpdate replaces all rows. Otherwise chats go after the existing ones: 20 existing
        // plus 10 new notifies an insert of 10 at position 20, so start is read before
        // appendChats.
        if (data.fullUpdate) {
            archivedAdapter.setChats(data.chats, "")
            archivedAdapter.notifyDataSetChanged()
        } else {
            val start = archivedAdapter.itemCount
            archivedAdapter.appendChats(data.chats)
            archivedAdapter.notifyItemRangeInserted(start, data.chats.size)
        }

        // Leaving search mode removes every search section and re-appends the archived list if a
        // search had removed it.
        concatAdapter.removeAdapter(titleHeaderAdapter)
        concatAdapter.removeAdapter(titleResultsAdapter)
        concatAdapter.removeAdapter(memberHeaderAdapter)
        concatAdapter.removeAdapter(memberResultsAdapter)
        if (!concatAdapter.adapters.contains(archivedAdapter)) {
            concatAdapter.addAdapter(archivedAdapter)
        }

        // Judged on the adapter after this update, not on this batch, so an empty page appended to
        // a non-empty list keeps the list visible.
        if (archivedAdapter.itemCount <= 0) {
            emptyView.isVisible = true
            emptyTitleView.setText(StringRes.no_archived_conversations)
            emptySubtitleView.setText(StringRes.no_archived_conversations_description)
        } else {
            emptyView.isVisible = false
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun applySearchResults(data: ChatSearchResult) {
        Log.d(TAG, "searched archived data updated: full_update=${data.fullUpdate}, title_size=${data.titleMatchedChats.size}, member_size=${data.memberMatchedChats.size}")
        // A full update replaces both sections and passes the keyword. An incremental update
        // appends only to sections that received chats.
        if (data.fullUpdate) {
            titleResultsAdapter.setChats(data.titleMatchedChats, data.keyword)
            titleResultsAdapter.notifyDataSetChanged()
            memberResultsAdapter.setChats(data.memberMatchedChats, data.keyword)
            memberResultsAdapter.notifyDataSetChanged()
        } else {
            if (data.titleMatchedChats.isNotEmpty()) {
                val start = titleResultsAdapter.itemCount
                titleResultsAdapter.appendChats(data.titleMatchedChats)
                titleResultsAdapter.notifyItemRangeInserted(start, data.titleMatchedChats.size)
            }
            if (data.memberMatchedChats.isNotEmpty()) {
                val start = memberResultsAdapter.itemCount
                memberResultsAdapter.appendChats(data.memberMatchedChats)
                memberResultsAdapter.notifyItemRangeInserted(start, data.memberMatchedChats.size)
            }
        }

        // Search mode hides the archived list. A section with no rows loses its header too, so no
        // header stands over an empty section.
        concatAdapter.removeAdapter(archivedAdapter)
        if (titleResultsAdapter.itemCount > 0) {
            if (!concatAdapter.adapters.contains(titleHeaderAdapter)) {
                concatAdapter.addAdapter(1, titleHeaderAdapter)
            }
            if (!concatAdapter.adapters.contains(titleResultsAdapter)) {
                concatAdapter.addAdapter(2, titleResultsAdapter)
            }
        } else {
            concatAdapter.removeAdapter(titleHeaderAdapter)
            concatAdapter.removeAdapter(titleResultsAdapter)
        }
        // Member sections are appended, landing after title results and after the loading
        // placeholder if it is present at that moment.
        if (memberResultsAdapter.itemCount > 0) {
            if (!concatAdapter.adapters.contains(memberHeaderAdapter)) {
                concatAdapter.addAdapter(memberHeaderAdapter)
            }
            if (!concatAdapter.adapters.contains(memberResultsAdapter)) {
                concatAdapter.addAdapter(memberResultsAdapter)
            }
        } else {
            concatAdapter.removeAdapter(memberHeaderAdapter)
            concatAdapter.removeAdapter(memberResultsAdapter)
        }

        // The empty view appears only when both sections are empty, with search-specific text.
        if (titleResultsAdapter.itemCount <= 0 && memberResultsAdapter.itemCount <= 0) {
            emptyView.isVisible = true
            emptyTitleView.setText(StringRes.no_archived_results)
            emptySubtitleView.setText(StringRes.no_archived_results_description)
        } else {
            emptyView.isVisible = false
        }
    }

    /**
     * Loading appends the placeholder as the last chained adapter; ending it removes the
     * placeholder wherever it sits.
     */
    private fun toggleLoadingAdapter(loading: Boolean) {
        if (loading) {
            concatAdapter.addAdapter(loadingAdapter)
        } else {
            concatAdapter.removeAdapter(loadingAdapter)
        }
    }

}

/**
 * removeMessages targets this code, which cancels pending searches without touching posted
 * runnables such as the delayed query clear.
 */
private const val MSG_SEARCH = 2022
/**
 * Milliseconds between the last qualifying text change and the search it triggers.
 */
private const val SEARCH_DELAY = 500L

/**
 * Shows a short snackbar only for code 2; null and any other code show nothing.
 */
private fun showErrorSnackbar(view: View, code: Int?) {
    if (code == 2) {
        Snackbar.make(view, StringRes.archived_error_message, Snackbar.LENGTH_SHORT).show()
    }
}

private fun setProgressVisible(progressView: View, progressing: Boolean) {
    progressView.isVisible = progressing
}

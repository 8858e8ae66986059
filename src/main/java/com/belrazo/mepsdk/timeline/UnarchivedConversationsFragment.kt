/*
 * Shows the unarchived conversations with a search header and an unarchive action in the toolbar,
 * driven by a ChatListViewModel shared at activity scope. A ConcatAdapter puts the search rows
 * above the chat rows in one RecyclerView. Typing posts a delayed message to a main-thread
 * handler, which switches to search mode and asks the view model to search; clearing the text
 * leaves search mode and reloads. The view model's items and state LiveData drive the list, the
 * empty view and the toolbar widgets. The adapter's selected items feed the confirmation dialog
 * and every retry.
 */
package com.belrazo.mepsdk.timeline

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import base.BaseFragment
import app.chatsearch.UnarchivedChatListAdapter
import app.chatsearch.SearchAdapter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import app.config.AppPlurals
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes

class UnarchivedConversationsFragment : BaseFragment() {

    /**
     * Taken from the activity's ViewModelProvider, so it outlives this fragment's view and is
     * shared at activity scope.
     */
    private lateinit var viewModel: ChatListViewModel
    /**
     * True while the list shows search results; only updateSearchMode changes it, and the items
     * observer reads it to pick the empty-view strings and the query passed to the adapter.
     */
    private var searching = false

    private lateinit var recyclerView: RecyclerView
    private lateinit var chatAdapter: UnarchivedChatListAdapter
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var searchAdapter: SearchAdapter
    /**
     * Set only in onCreateOptionsMenu from the unarchive item's action view, so they stay null
     * until the menu is inflated; every use goes through a safe call.
     */
    private var actionButton: Button? = null
    private var progressIndicator: CircularProgressIndicator? = null

    // Runs the search for the current query once the typing delay has passed
    private val handler = object : Handler(Looper.getMainLooper()) {
        // The query is read from searchAdapter when the message is delivered, not carried in the
        // message.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            updateSearchMode(true)
            viewModel.search(searchAdapter.query)
        }
    }

    private val searchListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // Cancels any pending delayed search so the timer does not run a second search after
            // this one.
            handler.removeMessages(MSG_SEARCH)
            searchAdapter.clear()
            updateSearchMode(true)
            // Search mode starts even for a blank query, but only a non-blank query reaches the
            // view model.
            if (!query.isNullOrBlank()) {
                viewModel.search(query)
            }
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            handler.removeMessages(MSG_SEARCH)
            if (newText.isNullOrEmpty()) {
                // Keeps the old mode before updateSearchMode clears it, so the view model reloads
                // only when leaving search mode, not on every empty-text event.
                val shouldUpdate = searching
                updateSearchMode(false)
                if (shouldUpdate) {
                    viewModel.reload()
                }
            } else {
                // Debounce: each change first removes the pending message, so a search runs only
                // after the text stays unchanged for 500 ms.
                handler.sendEmptyMessageDelayed(MSG_SEARCH, 500)
            }
            return true
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val activity = requireActivity()
        viewModel = ViewModelProvider(activity)[ChatListViewModel::class.java]
        chatAdapter = UnarchivedChatListAdapter(requireContext())
        searchAdapter = SearchAdapter(requireContext(), searchListener)
        // Order matters: the search adapter is first, so its rows sit above the chat rows.
        concatAdapter = ConcatAdapter(searchAdapter, chatAdapter)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Drops any items already in the menu so only this screen's items remain.
        menu.clear()
        inflater.inflate(MenuRes.unarchived_conversations, menu)
        val unarchiveItem = menu.findItem(IdRes.menu_unarchive)
        // Non-null assertion: the unarchive item must supply an action view holding both the
        // button and the progress indicator.
        actionButton = unarchiveItem.actionView!!.findViewById(IdRes.action_button)
        actionButton?.let { button ->
            button.setText(StringRes.unarchive)
            // Starts enabled only if something is already selected; the selectedItems observer
            // keeps it in step afterwards.
            button.isEnabled = !chatAdapter.selectedItems.value!!.isEmpty()
            button.setOnClickListener { v ->
                val count = chatAdapter.selectedItems.value!!.size
                // Guards the case where the selection emptied since the button was last enabled.
                if (count == 0) {
                    return@setOnClickListener
                }
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(
                        v.resources.getQuantityString(
                            AppPlurals.unarchive_selected_title, count, count
                        )
                    )
                    .setMessage(StringRes.unarchive_confirm_message)
                    .setPositiveButton(StringRes.unarchive) { _, _ ->
                        viewModel.unarchive(ArrayList(chatAdapter.selectedItems.value!!))
                    }
                    .setNegativeButton(StringRes.cancel, null)
                    .show()
            }
        }
        progressIndicator = unarchiveItem.actionView!!.findViewById(IdRes.progress_indicator)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_unarchived_conversations, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending delayed search so the handler does not call updateSearchMode or the
        // view model once the view is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<MaterialToolbar>(IdRes.unarchived_binders_toolbar)
        val activity = requireActivity() as AppCompatActivity
        // Makes the screen's toolbar the activity's action bar, so the options menu and the up
        // arrow appear on it.
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            NavHostFragment.findNavController(this).navigateUp()
        }

        val emptyView = view.findViewById<View>(IdRes.unarchived_binders_empty)
        val emptyTitleView = view.findViewById<TextView>(IdRes.unarchived_empty_title)
        val emptySubtitleView = view.findViewById<TextView>(IdRes.unarchived_empty_subtitle)
        recyclerView = view.findViewById(IdRes.unarchived_binders_list)
        val llm = LinearLayoutManager(requireContext())
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.layoutManager = llm
        recyclerView.adapter = concatAdapter
        viewModel.items.observe(viewLifecycleOwner) { items ->
            if (viewModel.state.value!! == 1 || viewModel.state.value!! == 2) {
                return@observe
            }
            emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            if (items.isEmpty()) {
                if (searching) {
                    emptyTitleView.setText(StringRes.search_empty_title)
                    emptySubtitleView.setText(StringRes.search_empty_subtitle)
                } else {
                    emptyTitleView.setText(StringRes.empty_title)
                    emptySubtitleView.setText(StringRes.empty_subtitle)
                }
            }
            // The adapter gets the query only in search mode; otherwise it gets an empty string.
            val query = if (searching) searchAdapter.query else ""
            chatAdapter.update(items, query)
            // Rebinds every row after the update, with no per-item diffing.
            chatAdapter.notifyDataSetChanged()
        }
        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state == 2) {
                NavHostFragment.findNavController(this).navigateUp()
                return@observe
            }
            val isSearchMode = state == 1
            // Only a change of mode touches the toolbar widgets and rows, so a repeated state does
            // not rebind anything.
            if (chatAdapter.searchMode != isSearchMode) {
                chatAdapter.searchMode = isSearchMode
                // Search mode hides the unarchive button and shows the progress indicator; leaving
                // it reverses both.
                actionButton?.visibility = if (isSearchMode) View.GONE else View.VISIBLE
                progressIndicator?.visibility = if (isSearchMode) View.VISIBLE else View.GONE
                val firstVisibleItemPosition = llm.findFirstVisibleItemPosition()
                // From firstVisibleItemPosition, never below 0, through the last visible row.
                val from = firstVisibleItemPosition.coerceAtLeast(0)
                // Example: rows 4 to 9 visible gives from 4 and count 6; with no laid-out rows
                // both finders return -1, so from is 0 and count is 0.
                val count = llm.findLastVisibleItemPosition() - from + 1
                chatAdapter.notifyItemRangeChanged(from, count)
            }
            // Each negative state offers a retry that resends a fresh copy of the current
            // selection; -1 and -2 show dialogs with different texts, -3 a long Snackbar on the
            // fragment's root view.
            when (state) {
                -1 -> {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(StringRes.unarchive_failed_title)
                        .setMessage(StringRes.unarchive_failed_message)
                        .setPositiveButton(StringRes.retry) { _, _ ->
                            viewModel.unarchive(
                                ArrayList(
                                    chatAdapter.selectedItems.value!!
                                )
                            )
                        }
                        .setNegativeButton(StringRes.close, null)
                        .show()
                }
                -2 -> {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(StringRes.unarchive_error_title)
                        .setMessage(StringRes.unarchive_error_message)
                        .setPositiveButton(StringRes.retry) { _, _ ->
                            viewModel.unarchive(
                                ArrayList(
                                    chatAdapter.selectedItems.value!!
                                )
                            )
                        }
                        .setNegativeButton(StringRes.close, null)
                        .show()
                }
                -3 -> {
                    Snackbar.make(view, StringRes.unarchive_failed_snackbar, Snackbar.LENGTH_LONG)
                        .setAction(StringRes.retry) {
                            viewModel.unarchive(
                                ArrayList(
                                    chatAdapter.selectedItems.value!!
                                )
                            )
                        }
                        .show()
                }
            }
        }
        // Keeps the unarchive button enabled only while at least one chat is selected.
        chatAdapter.selectedItems.observe(viewLifecycleOwner) { items ->
            actionButton?.isEnabled = items.isNotEmpty()
        }
    }

    /**
     * Does nothing when the mode is unchanged; on a real change it stops any ongoing scroll while
     * the list switches between results and the full list.
     */
    private fun updateSearchMode(searching: Boolean) {
        if (this.searching == searching) {
            return
        }
        this.searching = searching
        recyclerView.stopScroll()
    }

    companion object {
        /**
         * Message code used to post and cancel the delayed search.
         */
        private const val MSG_SEARCH = 2022
    }
}

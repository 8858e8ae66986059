/*
 * Shows a list of flow templates in a RecyclerView, fed by a FlowTemplateViewModel shared at
 * activity scope, with a search action that filters templates by workflow sub-type name. Loading
 * starts in onViewCreated, where reloadTemplateList asks the view model to retrieve templates.
 * Lists arriving on templatesLiveData go to onTemplatesLoaded, which either submits them to the
 * adapter's AsyncListDiffer or reruns the current search. Typed queries are debounced through
 * searchHandler into the adapter's Filter, whose publishResults picks the list to show. The flags
 * isSearching and searchKeyword, toggled by the search menu item, steer most of these paths, and a
 * scroll listener reloads the list when a visible template turns out to be deleted.
 */
package app.flow

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppPlurals
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import app.meet.ResultCallback
import app.model.UserBinder
import app.util.UserNameUtil
import app.workspace.NewBlankWorkspaceFragment
import base.BaseFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.flowlibrary.UseFlowTemplateActivity
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import widget.SearchViewIds

/**
 * The lateinit views, adapter and view model are assigned in onViewCreated, so none of the members
 * that read them may run before that.
 */
class FlowTemplateListFragment : BaseFragment() {
    /**
     * Obtained with ViewModelProvider(requireActivity()), so every fragment of the same activity
     * that asks this way gets this same instance.
     */
    private lateinit var viewModel: FlowTemplateViewModel

    private lateinit var emptyView: TextView
    private lateinit var templateList: RecyclerView
    private lateinit var templatesAdapter: TemplateAdapter
    private lateinit var progressBar: ProgressBar

    /**
     * True only while the search action view is expanded; it gates query handling, the scroll
     * reload and how publishResults chooses its list.
     */
    private var isSearching = false
    /**
     * The last keyword given to search(), replayed by onTemplatesLoaded when new data arrives
     * during a search.
     */
    private var searchKeyword = ""
    private val className = "FlowTemplateListFragment"
    /**
     * Bound to the looper of the thread that creates the fragment; checkNotNull throws if that
     * thread has none. Posting keywords here with a delay, and removing pending ones first,
     * debounces typing.
     */
    private val searchHandler: Handler = object : Handler(checkNotNull(Looper.myLooper())) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == SearchMessage.SEARCH) {
                val keyword = msg.obj
                if (keyword != null) {
                    // The Filter runs performFiltering on a worker thread and then calls
                    // publishResults on the main thread.
                    templatesAdapter.filter.filter(keyword as String)
                }
            }
        }
    }

    /**
     * When scrolling settles outside search mode, scans the visible rows for a deleted template
     * and reloads the whole list once if it finds one.
     */
    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !isSearching) {
                    val layoutManager =
                        templateList.getLayoutManager() as LinearLayoutManager?
                    var hasRemovedItem = false
                    // The layout manager is always the LinearLayoutManager set in onViewCreated,
                    // which makes the cast and the non-null assertion hold.
                    var first = layoutManager!!.findFirstVisibleItemPosition()
                    val last = layoutManager.findLastVisibleItemPosition()
                    // NO_POSITION means nothing is laid out, so an empty list skips the scan. With
                    // rows 3 to 7 visible, positions 3, 4, 5, 6 and 7 are checked, stopping at the
                    // first deleted one.
                    if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION && first <= last) {
                        while (true) {
                            // Elements may be null because onTemplatesLoaded submits a
                            // List<UserBinder?>.
                            val template = templatesAdapter.differ.currentList[first]
                            if (template != null && template.isDeleted) {
                                hasRemovedItem = true
                                break
                            }
                            if (first == last) {
                                break
                            }
                            first++
                        }
                    }

                    Log.d(className, "onScrollStateChanged: hasRemovedItems=$hasRemovedItem")
                    if (hasRemovedItem) {
                        reloadTemplateList()
                    }
                }
            }
        }

    /**
     * Only onChanged is overridden, so only whole-set change notifications from the adapter reach
     * updateEmptyState.
     */
    private val adapterDataObserver: RecyclerView.AdapterDataObserver =
        object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                updateEmptyState()
            }

        }

    /**
     * Decides from viewModel.templates rather than the adapter's list, so search filtering and the
     * blank-workspace row play no part here.
     */
    private fun updateEmptyState() {
        if (viewModel.templates.isEmpty()) {
            templateList.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            emptyView.text = getString(StringRes.no_templates)
        } else {
            templateList.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * One holder class serves all three view types. A click reads the template that bind stored in
     * itemView.tag, so bind must run before the row can be tapped.
     */
    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(IdRes.title)
        /**
         * These views are looked up as nullable because the header and blank-workspace layouts may
         * lack them.
         */
        private val detailView: TextView? = itemView.findViewById(IdRes.detail)
        private val coverView: MXCoverView? = itemView.findViewById(IdRes.cover)
        private val countView: TextView? = itemView.findViewById(IdRes.step_count)
        private val badgeView: TextView? = itemView.findViewById(IdRes.badge)

        init {
            itemView.setOnClickListener(onItemClick())
        }

        private fun onItemClick(): View.OnClickListener {
            return View.OnClickListener { view: View ->
                val template = view.tag as UserBinder
                // Identity comparison against the shared default entry, which opens the blank
                // workspace screen instead of a template.
                if (template === FlowTemplateViewModel.defaults.blankWorkspace) {
                    ActivityNavigator.navigate(
                        requireContext(),
                        MXStackActivity::class.java,
                        NewBlankWorkspaceFragment::class.java,
                        null
                    )
                } else if (template.isDeleted) {
                    // Confirming this alert triggers reloadTemplateList through onDeleteConfirmed.
                    showTemplateDeletedAlert()
                } else {
                    val context = requireContext()
                    // Passes the blank workspace id from the fragment arguments, which may be
                    // null.
                    startActivity(
                        UseFlowTemplateActivity.Starter.createIntent(
                            context,
                            template,
                            getBlankWorkspaceId()
                        )
                    )
                }
            }
        }

        fun bind(template: UserBinder) {
            itemView.tag = template
            val defaults = FlowTemplateViewModel.defaults
            // The header row only gets its title. The blank-workspace row returns early, leaving
            // its inflated layout unchanged.
            if (template == defaults.workspaceTemplates) {
                titleView.text = getString(StringRes.workspace_templates)
            } else if (template === defaults.blankWorkspace) {
                return
            } else {
                titleView.text = template.workflow?.transactionSubType ?: ""

                val member = template.boardInfo
                // Holders are recycled, so the badge is hidden before every bind; otherwise a
                // badge shown for an earlier template would remain visible.
                badgeView?.visibility = View.GONE
                if (member != null) {
                    // Another member who has been deleted is shown as "-" rather than by name.
                    if (!member.isMyself && member.isDeleted) {
                        detailView?.text =
                            getString(StringRes.owner_detail, "-")
                    } else {
                        detailView?.text = getString(
                            StringRes.owner_detail,
                            UserNameUtil.getShortName(member)
                        )
                    }
                    if (member.hasBadge()) {
                        badgeView?.visibility = View.VISIBLE
                    }
                }

                // With three steps, both the quantity and the format argument are 3.
                if (countView != null) {
                    // The quantity falls back to 1, the format argument stays null without steps
                    val states =
                        resources.getQuantityString(
                            AppPlurals.steps_count,
                            template.workflow?.steps?.size ?: 1,
                            template.workflow?.steps?.size
                        )
                    countView.text = states
                }

                if (coverView != null) {
                    CoverViewHelper.loadBinderCoverSimple(coverView, template)
                }
            }
        }
    }

    /**
     * The displayed list is owned by the AsyncListDiffer, and every read goes through
     * differ.currentList. View type 0 is a template, 1 the blank workspace and 2 the search
     * header.
     */
    inner class TemplateAdapter : RecyclerView.Adapter<TemplateViewHolder>() {
        inner class TemplateDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
            /**
             * Rows match by equals, and a row counts as changed when its revision differs, so a
             * template whose revision moved is rebound.
             */
            override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
                return oldItem.revision == newItem.revision
            }
        }

        inner class TemplateFilter : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filtered: MutableList<UserBinder> = java.util.ArrayList()
                // An empty constraint yields every template, with the blank workspace placed first
                // when the view model allows it. Collapsing the search calls filter("") and lands
                // here.
                if (constraint == null || constraint.isEmpty()) {
                    filtered.addAll(viewModel.templates)
                    if (viewModel.shouldShowBlankWorkspace()) {
                        filtered.add(0, FlowTemplateViewModel.defaults.blankWorkspace)
                    }
                } else {
                    // The match ignores case, so the keyword " Onboard " becomes "onboard" and
                    // matches a sub-type named "Client Onboarding".
                    val keyword = constraint.toString().trim().lowercase()
                    for (template in viewModel.templates) {
                        val name = template.workflow?.transactionSubType ?: ""
                        if (name.contains(keyword, true)) {
                            filtered.add(template)
                        }
                    }
                }

                val result = FilterResults()
                result.values = filtered
                return result
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Results are discarded while the progress bar is shown, that is, while
                // reloadTemplateList is in flight.
                if (!progressBar.isShown) {
                    var list: List<UserBinder> =
                        results?.values as MutableList<UserBinder>
                    // A delayed keyword filter that completes after the search view has collapsed
                    // falls back to the full view-model list.
                    if (!isSearching &&!TextUtils.isEmpty(constraint)) {
                        list = viewModel.templates
                    }
                    // The empty check runs before the header is added, so the header never counts
                    // as a result. With no matches, the empty view says no_search_results and a
                    // one-row list holding only the header is submitted.
                    if (!list.isEmpty()) {
                        templateList.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                    } else {
                        templateList.visibility = View.GONE
                        emptyView.visibility = View.VISIBLE
                        emptyView.text =
                            getString(if (isSearching) StringRes.no_search_results else StringRes.no_templates)
                    }
                    // In search mode the list is always the ArrayList built by performFiltering,
                    // because the override above applies only outside search, so the cast allows
                    // adding the header.
                    if (isSearching) {
                        (list as MutableList<UserBinder>).add(
                            0,
                            FlowTemplateViewModel.defaults.workspaceTemplates
                        )
                    }

                    // AsyncListDiffer computes the diff on a background thread and then dispatches
                    // the item updates to this adapter.
                    differ.submitList(list)
                }
            }
        }

        private val diffCallback = TemplateDiffCallback()
        val differ = AsyncListDiffer(this, diffCallback)
        val filter: Filter = TemplateFilter()

        /**
         * Blank workspace is matched by identity and the header by equals, mirroring the checks in
         * bind.
         */
        override fun getItemViewType(position: Int): Int {
            val template = differ.currentList[position]
            val defaults = FlowTemplateViewModel.defaults
            return if (template === defaults.blankWorkspace) {
                1
            } else if (template == defaults.workspaceTemplates) {
                2
            } else {
                0
            }
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            val template = differ.currentList[position]
            // The assertion is needed because the list elements are nullable.
            holder.bind(template!!)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val context = requireContext()
            val inflater = LayoutInflater.from(context)
            val layoutId = when (viewType) {
                1 -> {
                    LayoutRes.item_blank_workspace
                }

                2 -> {
                    LayoutRes.item_workspace_templates_header
                }

                else -> {
                    LayoutRes.item_flow_template
                }
            }
            val view = inflater.inflate(layoutId, parent, false)
            return TemplateViewHolder(view)
        }

        override fun getItemCount(): Int {
            return differ.currentList.size
        }
    }

    /**
     * Order matters: the view model must exist before the adapter filters or the observer read it,
     * and progressBar must be assigned before the LiveData observer or the reload can run.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity()).get(
            FlowTemplateViewModel::class.java
        )
        // Hands the blank workspace id from the arguments to the view model.
        viewModel.setSelectedTemplateId(getBlankWorkspaceId())

        emptyView = view.findViewById(IdRes.empty)
        templateList = view.findViewById(IdRes.rv_templates)
        templateList.setLayoutManager(LinearLayoutManager(requireContext()))
        templatesAdapter = TemplateAdapter()
        templateList.setAdapter(templatesAdapter)
        templateList.addOnScrollListener(scrollListener)
        templatesAdapter.registerAdapterDataObserver(adapterDataObserver)

        progressBar = view.findViewById(IdRes.progress)

        viewModel.templatesLiveData.observe(
            viewLifecycleOwner
        ) { templates -> onTemplatesLoaded(templates) }
        reloadTemplateList()
    }

    private fun getBlankWorkspaceId(): String? {
        // Null when no arguments were set or the key is absent.
        return arguments?.getString(EXTRA_KEY_BLANK_WORKSPACE_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_flow_template_list, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuRes.menu_search, menu)

        val searchItem: MenuItem = menu.findItem(IdRes.action_search)
        val searchView = searchItem.getActionView() as SearchView
        // The search field opens expanded with its magnifier icon hidden, so only the text box
        // shows.
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)
        val searchButton = searchView.findViewById<ImageView>(IdRes.search_icon)
        searchButton.visibility = View.GONE
        searchButton.setImageDrawable(null)
        searchView.queryHint = getString(StringRes.search_hint)
        searchView.findViewById<View>(SearchViewIds.search_plate)?.background = null
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Text changes are ignored unless the search item is expanded, and the query is
            // trimmed before debouncing.
            override fun onQueryTextChange(query: String): Boolean {
                if (isSearching) {
                    search(query.trim())
                }
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting does nothing extra; searching is driven only by debounced text
                // changes.
                return true
            }
        })

        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // On expand both the list and the empty view are hidden until the first results
                // are published.
                templateList.visibility = View.GONE
                emptyView.visibility = View.GONE
                isSearching = true
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                isSearching = false
                // Clearing the filter restores the full list, including the blank-workspace row
                // when allowed.
                templatesAdapter.filter.filter("")
                return true
            }
        })
    }

    /**
     * Detaches the listeners added in onViewCreated, since they refer to views of the view being
     * destroyed.
     */
    override fun onDestroyView() {
        templatesAdapter.unregisterAdapterDataObserver(adapterDataObserver)
        templateList.removeOnScrollListener(scrollListener)
        super.onDestroyView()
    }

    /**
     * The dialog and button arguments are unused; confirming only reloads.
     */
    private fun onDeleteConfirmed(dialog: DialogInterface, i: Int) {
        reloadTemplateList()
    }

    private fun onTemplatesLoaded(templates: List<UserBinder?>) {
        // During a search, new data reruns the last keyword so the results reflect the updated
        // list; an empty keyword simply hides the list.
        if (!isSearching) {
            templatesAdapter.differ.submitList(templates)
        } else {
            search(searchKeyword)
        }
    }

    /**
     * The callback only hides the progress bar and refreshes the empty state on success or error;
     * it does not submit a list itself.
     */
    private fun reloadTemplateList() {
        Log.d(className, "reloadTemplateList: ")
        progressBar.visibility = View.VISIBLE
        viewModel.retrieveTemplates(object : ResultCallback<Void?> {
            override fun onSuccess(data: Void?) {
                progressBar.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError(errCode: Int, errMsg: String?) {
                progressBar.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    /**
     * Shown when a tapped template is deleted; its OK button leads to a reload.
     */
    private fun showTemplateDeletedAlert() {
        Log.d(className, "showTemplateDeletedAlert: ")
        val alertBuilder = AlertDialogBuilder(
            requireContext()
        )
        alertBuilder.setMessageRes(StringRes.template_deleted_message)
        alertBuilder.setPositiveButton(StringRes.ok, {
                dialog: DialogInterface, which: Int ->
            onDeleteConfirmed(
                dialog,
                which
            )
        }).showAlert()
    }

    /**
     * Each call cancels any pending search, so typing "ab" and then "abc" within 800 ms filters
     * only "abc". An empty keyword hides both the list and the empty view without filtering.
     */
    private fun search(keyword: String) {
        Log.d(className, "search: keyword=$keyword")
        searchKeyword = keyword
        searchHandler.removeMessages(SearchMessage.SEARCH)
        if (keyword.isEmpty()) {
            templateList.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            val message = Message.obtain()
            message.what = SearchMessage.SEARCH
            message.obj = keyword
            searchHandler.sendMessageDelayed(message, SearchMessage.SEARCH_DELAY)
        }
    }

    /**
     * The message code used on searchHandler and the debounce delay in milliseconds.
     */
    object SearchMessage {
        val SEARCH: Int = 2000
        val SEARCH_DELAY: Long = 800
    }

    companion object {
        private const val EXTRA_KEY_BLANK_WORKSPACE_ID = "blank_workspace_id"

        /**
         * The given bundle becomes the fragment's arguments, from which getBlankWorkspaceId reads
         * the blank_workspace_id entry.
         */
        fun newInstance(arguments: Bundle?): FlowTemplateListFragment {
            val fragment = FlowTemplateListFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}

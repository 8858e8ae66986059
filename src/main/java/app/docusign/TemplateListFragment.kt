/*
 * Shows a searchable, paged list of templates and opens a preview screen once the user picks one.
 * A view model shared with the host activity feeds two LiveData streams. The list state switches
 * between the spinner, the empty message, the list and a loading footer. The chosen-template state
 * either navigates or shows an error dialog. Toolbar search text waits one second through a
 * main-thread Handler before a query fetch, collapsing search restores the list cached in
 * allTemplates, and reaching the last row while idle requests the next page at an offset equal to
 * the rows already held.
 */
package app.docusign

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import base.BaseFragment
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import model.TemplateList.Template
import model.TemplateResponse
import app.data.Resource

/**
 * Lists the DocuSign templates and lets the user pick one.
 */
class TemplateListFragment : BaseFragment() {
    companion object {
        /**
         * Creates an instance of TemplateListFragment
         */
        fun createFragment(): Fragment {
            return TemplateListFragment()
        }
    }

    /**
     * Copy of the last list received while search was inactive. It is restored when search
     * collapses and gives the paging offset outside search.
     */
    private val allTemplates = mutableListOf<Template>()

    /**
     * Obtained from the activity's ViewModelProvider in onViewCreated, so its state outlives this
     * fragment's view. The menu callbacks read it as well.
     */
    private lateinit var viewModel: DSTemplateListViewModel

    private lateinit var emptyView: TextView
    private lateinit var templateRecycler: RecyclerView
    private lateinit var templatesAdapter: TemplatesAdapter
    private lateinit var progressIndicator: CircularProgressIndicator

    /**
     * Assigned only in onCreateMenu. onSearchDelayed and paging during search read it, and both
     * are reached only after the search view exists.
     */
    private lateinit var searchView: SearchView
    /**
     * True while the search action view is expanded. It decides whether results are cached and
     * which empty message is shown.
     */
    private var searchActive = false

    /**
     * Set when the scroll listener asks for another page and cleared on completion, on any other
     * non-requesting status, or when filtering restarts. While true, REQUESTING shows the footer
     * instead of the full-screen spinner, and no further page is requested.
     */
    private var loadingMore: Boolean = false

    // Runs the search once the query has stopped changing for a moment
    private val handler: Handler = Handler(Looper.getMainLooper()) { message: Message ->
        onSearchDelayed(message)
    }

    /**
     * Renders the list state. A paged load keeps the rows visible with a footer, while a first
     * load hides everything behind the spinner.
     */
    private fun onTemplatesStateChanged(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> {
                if (loadingMore) {
                    templatesAdapter.setFooterVisible(true)
                    progressIndicator.visibility = View.GONE
                } else {
                    progressIndicator.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                    templateRecycler.visibility = View.GONE
                }
            }

            Resource.Status.COMPLETED -> {
                loadingMore = false
                templatesAdapter.setFooterVisible(false)
                progressIndicator.visibility = View.GONE
                // The received list replaces the displayed rows and the cache rather than being
                // appended, so it must contain every row that should be shown.
                val templates = resource.data as List<Template>
                if (templates.isEmpty()) {
                    if (searchActive) {
                        emptyView.visibility = View.VISIBLE
                        emptyView.text = getString(R.string.no_search_results)
                        templateRecycler.visibility = View.GONE
                    } else {
                        emptyView.visibility = View.VISIBLE
                        emptyView.text = getString(R.string.no_templates)
                        templateRecycler.visibility = View.GONE
                    }
                } else {
                    emptyView.visibility = View.GONE
                    templateRecycler.visibility = View.VISIBLE
                }
                // AsyncListDiffer computes the difference off the main thread and then dispatches
                // the item changes to this adapter.
                templatesAdapter.differ.submitList(templates)
                // Search results never overwrite the cache, so collapsing search brings back the
                // list exactly as it was before searching.
                if (!searchActive) {
                    allTemplates.clear()
                    allTemplates += templates
                }
            }

            else -> {
                // Reached for FAILED and every other status. Loading flags are reset in all these
                // cases, but a dialog appears only for FAILED.
                Log.d("DocuSignTemplateList", "onViewCreated: handle ${resource.status}")
                loadingMore = false
                progressIndicator.visibility = View.GONE
                if (resource.status == Resource.Status.FAILED) {
                    // A failure carrying code 110001 gets its own titled alert. Any other failure
                    // code shows the generic unavailable dialog.
                    if (resource.code == 110001) {
                        AndroidUtils.showAlertDialog(
                            requireContext(),
                            getString(R.string.template_error_title),
                            getString(R.string.template_error_message),
                            getString(R.string.ok),
                            null,
                            null,
                            null,
                            true
                        )
                    } else {
                        AndroidUtils.showUnavailableDialog(requireContext())
                    }
                }
            }
        }
    }

    /**
     * Handles the result of loadTemplate, which is started by tapping a row.
     */
    private fun onTemplateChosen(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> showProgress()

            Resource.Status.COMPLETED -> {
                hideProgress()

                val args = Bundle()
                // Starts from this fragment's own arguments, so the preview receives them plus the
                // chosen template under ds_template.
                arguments?.let { args.putAll(it) }
                args.putParcelable("ds_template", viewModel.selectedTemplate)

                // Navigation needs a non-empty template list from the body and at least one entry
                // among page items and extra combined. For example, 2 templates with no items and
                // no extras shows the unavailable dialog. A null response counts as empty.
                val response = resource.data as TemplateResponse?
                val docIds = response?.body?.templates ?: listOf()
                val scopes = mutableListOf<Any>()
                scopes.addAll(response?.body?.page?.items ?: listOf())
                scopes.addAll(response?.body?.page?.extra ?: listOf())
                if (docIds.isNotEmpty() && scopes.isNotEmpty()) {
                    if (docIds.isNotEmpty()) {
                        args.putParcelableArrayList("doc_list", docIds as ArrayList<Parcelable>)
                    }
                    // Opens the preview fragment inside a stack activity with the merged
                    // arguments.
                    ActivityNavigator.startFragment(
                        getHostActivity(),
                        MXStackActivity::class.java,
                        TemplatePreviewFragment::class.java,
                        args
                    )
                } else {
                    AndroidUtils.showUnavailableDialog(requireContext())
                }
            }

            Resource.Status.FAILED -> AndroidUtils.showUnavailableDialog(requireContext())
            else -> Log.d("DocuSignTemplateList", "onViewCreated: handle ${resource.status}")
        }
    }

    /**
     * Has three cases. With search open and empty text, it clears the rows and waits for a query.
     * With search open and text, it fetches the first page (offset 0) for that query. With search
     * closed, it redisplays the cache without any request.
     */
    private fun filterTemplates(text: String) {
        loadingMore = false
        if (searchActive && text.isEmpty()) {
            if (emptyView.isVisible) {
                emptyView.isVisible = false
            }
            templatesAdapter.differ.submitList(null)
            templateRecycler.isVisible = false
        } else if (searchActive) {
            viewModel.fetchTemplates(0, query = text)
        } else {
            if (allTemplates.isEmpty()) {
                emptyView.isVisible = true
                emptyView.text = getString(R.string.no_templates)
                templateRecycler.isVisible = false
            } else {
                emptyView.isVisible = false
                templateRecycler.isVisible = true
            }
            // toList hands the differ a new list instance. Later clearing of allTemplates
            // therefore cannot change the list the differ holds, and the differ does not skip the
            // submission as the same list.
            templatesAdapter.differ.submitList(allTemplates.toList())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is tied to this fragment's lifecycle through the second argument, so the
        // menu is removed when the fragment is destroyed.
        getHostActivity()?.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_search, menu)
                val item = menu.findItem(R.id.menu_search)
                item.isVisible = true
                menu.findItem(R.id.action_search)?.isVisible = false
                searchView = item.actionView as SearchView
                searchView.isFocusableInTouchMode = true
                // Shows the search field expanded from the start instead of as an icon. The lines
                // below hide the magnifier icon and the plate background.
                searchView.isIconified = false
                searchView.setIconifiedByDefault(false)
                searchView.queryHint = getString(R.string.search_hint)
                val icon = searchView.findViewById<ImageView>(R.id.search_mag_icon)
                icon.isVisible = false
                icon.setImageDrawable(null)
                val plate = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
                plate.background = null
                item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    // searchActive must be false before filterTemplates runs so that it takes the
                    // cache branch. The view model's templates are also refilled from the cache,
                    // and any pending delayed search is cancelled.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        handler.removeCallbacksAndMessages(null)
                        searchActive = false
                        viewModel.templates.clear()
                        viewModel.templates += allTemplates
                        filterTemplates("")
                        return true
                    }

                    // searchActive is set first so that filterTemplates("") takes the clearing
                    // branch. This leaves a blank list until a query is typed.
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        searchActive = true
                        handler.removeCallbacksAndMessages(null)
                        filterTemplates("")
                        return true
                    }
                })
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Submitting restarts the one-second delay rather than searching at once.
                    // Returning false lets SearchView carry out its default submit handling.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        handler.removeCallbacksAndMessages(null)
                        handler.sendEmptyMessageDelayed(0, 1000L)
                        return false
                    }

                    // Each change cancels the pending message, which debounces the input. Typing
                    // "a" then "ab" within a second runs only the search for "ab", one second
                    // after the last key. Clearing the text filters immediately instead.
                    override fun onQueryTextChange(newText: String): Boolean {
                        handler.removeCallbacksAndMessages(null)
                        if (newText.isEmpty()) {
                            filterTemplates("")
                        } else {
                            handler.sendEmptyMessageDelayed(0, 1000L)
                        }
                        return false
                    }
                })
            }

            // No menu item is handled here, so selection falls through to other handlers.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return false
            }
        }, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_template_list, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending delayed search so it cannot run after the fragment is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(DSTemplateListViewModel::class.java)

        emptyView = view.findViewById(R.id.empty)

        templateRecycler = view.findViewById(R.id.rv_templates)
        templateRecycler.layoutManager = LinearLayoutManager(requireContext())
        templatesAdapter = TemplatesAdapter()
        templateRecycler.adapter = templatesAdapter

        progressIndicator = view.findViewById(R.id.progress)

        // Both observers follow the view lifecycle. LiveData delivers its latest value to a new
        // observer, so a recreated view re-renders the current state.
        viewModel.templateList.observe(viewLifecycleOwner) {
            onTemplatesStateChanged(it)
        }

        viewModel.document.observe(viewLifecycleOwner) {
            onTemplateChosen(it)
        }

        // Loads the next page once the list has been scrolled to its end
        templateRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging is checked only when scrolling stops, and not while a page is still
                // loading, so one fling asks for at most one page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !loadingMore) {
                    // The layout manager's item count includes the footer while it is shown.
                    val layoutManager = recyclerView.layoutManager
                    val lastVisibleItem =
                        (layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
                            ?: RecyclerView.NO_POSITION
                    // With 20 rows and no footer, a last visible position of 19 matches 20 - 1 and
                    // requests offset 20. With no rows, both sides are -1, so an idle scroll state
                    // also requests a page.
                    if (lastVisibleItem == recyclerView.layoutManager!!.itemCount - 1) {
                        loadingMore = true
                        if (searchActive) {
                            // During search the offset is the number of rows shown. Outside search
                            // it is the cache size, which equals the shown count after each
                            // COMPLETED.
                            val index = templatesAdapter.differ.currentList.size
                            viewModel.fetchTemplates(
                                index,
                                query = searchView.query.toString()
                            )
                        } else {
                            viewModel.fetchTemplates(allTemplates.size)
                        }
                    }
                }
            }
        })

        // First load, using the view model's default arguments.
        viewModel.fetchTemplates()
    }

    /**
     * Handler callback. The message content is ignored and the query is read when the delay
     * expires. Returning true marks the message as handled.
     */
    private fun onSearchDelayed(message: Message): Boolean {
        filterTemplates(searchView.query.toString())
        return true
    }

    /**
     * Shows the differ's rows and, when showFooter is set, appends one loading row after them.
     */
    inner class TemplatesAdapter : RecyclerView.Adapter<TemplateViewHolder>() {
        private var showFooter: Boolean = false
        /**
         * Must differ from the default type 0 returned by super.getItemViewType for template rows.
         */
        private val footerViewType: Int = 1
        private val diffCallback = TemplatesDiffCallback()
        val differ = AsyncListDiffer(this, diffCallback)

        /**
         * For example, 10 templates with the footer give 11 items, with the footer at position 10.
         */
        override fun getItemCount(): Int =
            if (showFooter) differ.currentList.size + 1 else differ.currentList.size

        override fun getItemViewType(position: Int): Int =
            if (showFooter && position == differ.currentList.size) footerViewType else super.getItemViewType(position)

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            // The footer row has no template, so its holder is never bound and keeps a null tag.
            if (showFooter && position == differ.currentList.size) {
                // no data for footer
            } else {
                val item = differ.currentList[position]
                holder.bind(item)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val view: View
            if (viewType == footerViewType) {
                view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_loading_footer, parent, false)
            } else {
                view = LayoutInflater.from(requireContext()).inflate(R.layout.item_template, parent, false)
            }
            // Both row kinds share one holder class. Its views are looked up as nullable, so
            // binding does not rely on them existing in every layout.
            return TemplateViewHolder(view)
        }

        fun setFooterVisible(visible: Boolean) {
            showFooter = visible
            // Refreshes the whole list because the footer row appears or disappears at the end.
            notifyDataSetChanged()
        }

        /**
         * Items count as the same only when fully equal, while contents are compared by id alone.
         */
        inner class TemplatesDiffCallback : DiffUtil.ItemCallback<Template>() {
            override fun areItemsTheSame(
                oldItem: Template,
                newItem: Template
            ): Boolean = oldItem == newItem

            override fun areContentsTheSame(
                oldItem: Template,
                newItem: Template
            ): Boolean = oldItem.id == newItem.id
        }
    }

    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView? = itemView.findViewById(R.id.template_name)
        private val iconView: ImageView? = itemView.findViewById(R.id.template_icon)

        init {
            // The listener is set once per holder and reads the template from the tag. A recycled
            // holder therefore always acts on the item it currently shows.
            itemView.setOnClickListener(::onItemClick)
        }

        private fun onItemClick(view: View) {
            // A footer holder has no tag, so taps on it are ignored.
            val template = itemView.tag as? Template
            if (template != null) {
                // The result arrives through the document LiveData and is handled by
                // onTemplateChosen.
                viewModel.loadTemplate(template)
            }
        }

        fun bind(template: Template) {
            // The tag is what onItemClick reads.
            itemView.tag = template
            titleView?.text = template.name
            iconView?.setImageResource(R.drawable.ic_template)
        }
    }
}

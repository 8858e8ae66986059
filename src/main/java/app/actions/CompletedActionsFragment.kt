/*
 * Shows a room's completed actions in a list with its own toolbar, a filter button in the options
 * menu, an empty-state view and a loading indicator. onCreate builds a Room that holds only an
 * object id taken from the arguments, unless the screen was opened from the overview, and passes
 * it to a new ActionsPresenter. onViewCreated wires the RecyclerView and then attaches the view.
 * The presenter calls back into showActions, showLoading and hideLoading, and showActions replaces
 * the adapter's items each time. The filter screen is opened for a result, and the id array it
 * returns sets the button label and is passed to presenter.updateOrder; tapping an entry opens a
 * task, flow or signature file depending on the entity's runtime type.
 */
package app.actions

import todo.TodoDetailsFragment
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import app.links.SortOrderPersistentUtils
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.Document2
import app.model.Flow
import app.model.Room
import app.model.Task
import app.model.Transaction
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import app.core.AppContext
import mvp.MvpFragment
import parcel.ParcelUtils
import app.common.AttendeeItem

/**
 * Open so that PendingActionsFragment can keep this layout, menu, list and presenter wiring and
 * override only what happens when an entry is tapped.
 */
open class CompletedActionsFragment : MvpFragment<ActionPagePresenter>(), ActionListView,
    ActionListAdapter.Listener {

    companion object {

        /**
         * onActivityResult matches this request code to recognise the filter screen's result.
         */
        private const val REQUEST_CODE_OPEN_FILTER = 2021
    }

    /**
     * Only the object id is set. It stays null when there are no arguments, when the screen was
     * opened from the overview, or when neither a binder id nor a wrapped UserBinderVO is present,
     * so readers use null-safe calls.
     */
    private var room: Room? = null

    lateinit var recyclerView: RecyclerView
    lateinit var emptyView: View

    lateinit var adapter: ActionListAdapter

    private lateinit var toolbar: Toolbar

    private var filterMenuItem: MenuItem? = null

    /**
     * Item ids returned by the filter screen, null until the first result. Null or empty means no
     * filter: onResume then reloads, and showActions shows the plain empty text.
     */
    private var selectedFilters: IntArray? = null

    private lateinit var emptyText: AppCompatTextView

    /**
     * Starts true so that the first onResume asks the presenter for the list. onResume clears it,
     * and PendingActionsFragment sets it again before it navigates to a detail screen.
     */
    protected var needsReload = true

    private lateinit var loadingView: View

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu item. The cast to MenuButton
     * depends on onCreateOptionsMenu having installed one as the action view.
     */
    private fun setFilterButtonText(filterText: String, enabled: Boolean) {
        val menuItem = filterMenuItem
        if (menuItem != null) {
            menuItem.actionView?.let {
                it.isEnabled = enabled
            }
            val button = menuItem.actionView as MenuButton
            button.text = filterText
        }
    }

    /**
     * Reads the current user's stored order for this room's board id and maps its identifier:
     * "actions_alphabet" gives ALPHABETICALLY and "actions_due_date" gives DUE_DATE. Any other
     * identifier, or a null result at any step of the lookup, leaves CREATION_TIME.
     */
    private fun getSortOrder(): AttendeeItem {
        val order =
            SortOrderPersistentUtils.getUserOrder(SessionManager.getInstance().getCurrentUser().getUserId())?.run {
                getBinderOrder(room?.boardId)
            }
        var sortOrder = AttendeeItem.CREATION_TIME
        order?.let { feedOrder ->
            feedOrder.getActionsOrder()?.let {
                sortOrder = when (it.getIdentifier()) {
                    "actions_alphabet" -> AttendeeItem.ALPHABETICALLY
                    "actions_due_date" -> AttendeeItem.DUE_DATE
                    else -> AttendeeItem.CREATION_TIME
                }
            }
        }
        return sortOrder
    }

    private fun setupToolbar() {
        // the list's layout hides its toolbar for the Actions tab; this screen shows it with its title
        toolbar.visibility = View.VISIBLE
        toolbar.setTitle(StringRes.Completed_Actions)
        // The host is cast to AppCompatActivity so that the toolbar becomes its action bar. The up
        // arrow then arrives in onOptionsItemSelected as android.R.id.home, which finishes the
        // activity.
        activity?.let {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Returns false when there are no arguments or the flag is absent. The result decides both
     * whether the room is read from the arguments and whether the filter item is visible.
     */
    private fun isFromOverview(): Boolean {
        return arguments?.getBoolean("arg_is_from_overview", false) ?: false
    }

    /**
     * Passes the current selection, which may be null, under "mSelectedItems". The result comes
     * back through onActivityResult with REQUEST_CODE_OPEN_FILTER.
     */
    private fun openFilterScreen() {
        val args = Bundle()
        args.putIntArray("mSelectedItems", selectedFilters)
        ActivityNavigator.showFragmentForResult(
            context,
            this,
            REQUEST_CODE_OPEN_FILTER,
            MXStackActivity::class.java,
            ActionsFilterFragment::class.java.name,
            args
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the filter screen is handled. Any other result leaves
        // selectedFilters and the button label unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_OPEN_FILTER) {
            selectedFilters = data?.getIntArrayExtra("result")!!
            selectedFilters!!.let {
                // With three ids selected, the label becomes Filters_x formatted with 3 and the
                // presenter reorders by those ids. An empty array restores the plain label and
                // only hides loading.
                if (it.isNotEmpty()) {
                    val filterText = AppContext.formatString(StringRes.Filters_x, it.size)
                    setFilterButtonText(filterText, true)
                    presenter.updateOrder(it)
                } else {
                    val filterText = AppContext.getString(StringRes.Filters)
                    setFilterButtonText(filterText, true)
                    presenter.hideLoading()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A non-empty "binder_id" takes precedence. Otherwise a wrapped UserBinderVO is unwrapped
        // and only its board id is kept. API 33 and later use the typed getParcelable overload,
        // and earlier releases use the untyped one.
        if (arguments != null && !isFromOverview()) {
            val binderId = requireArguments().getString("binder_id")
            if (!TextUtils.isEmpty(binderId)) {
                room = Room().apply {
                    setObjectId(binderId)
                }
            } else {
                val vo = ParcelUtils.unwrap(
                    if (Build.VERSION.SDK_INT >= 33) {
                        requireArguments().getParcelable("UserBinderVO", Parcelable::class.java)
                    } else {
                        val temp = requireArguments().getParcelable<Parcelable>("UserBinderVO")
                        temp
                    }
                ) as UserBinderVO?
                vo?.let {
                    val userBinder = it.toUserBinder()
                    room = Room().apply {
                        setObjectId(userBinder.boardId)
                    }
                }
            }
        }
        // showItem receives the room here, before onViewCreated calls attachView.
        presenter = ActionsPresenter()
        presenter.showItem(room)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.actions, menu)
        filterMenuItem = menu.findItem(IdRes.menu_filter)
        // The item is visible only when the screen was opened from the overview. Its action view
        // is replaced by a MenuButton, so taps reach openFilterScreen through the button's click
        // listener.
        filterMenuItem?.setVisible(isFromOverview())
        filterMenuItem?.let { menuItem ->
            val filterButton = MenuButton(requireContext(), true)
            val filtersString = getString(StringRes.Filters)
            filterButton.text = filtersString
            filterButton.setOnClickListener {
                openFilterScreen()
            }
            menuItem.actionView = filterButton
        }
        // Resets the label to plain Filters and enables the button each time the menu is created,
        // even if filters were selected earlier.
        val filterText = AppContext.getString(StringRes.Filters)
        setFilterButtonText(filterText, true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.let {
                activity?.finish()
            }
        } else if (item.itemId == IdRes.menu_filter) {
            openFilterScreen()
        }
        // Both handled cases still fall through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reloads only while no filter is active. With filters set, the list comes from
        // presenter.updateOrder in onActivityResult instead. The sort order is read again on each
        // reload, so a changed stored order takes effect.
        if (needsReload) {
            if (selectedFilters == null || selectedFilters!!.isEmpty()) {
                presenter.showMenu(getSortOrder())
                presenter.hideLoading()
                needsReload = false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(IdRes.toolbar)
        setupToolbar()
        emptyView = view.findViewById(IdRes.layout_empty)
        emptyText = view.findViewById(IdRes.completed_empty_textview)
        loadingView = view.findViewById(IdRes.loading_progressbar)
        recyclerView = view.findViewById(IdRes.recyclerView)

        recyclerView.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = ActionListAdapter(context)
        adapter.setListener(this)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Request more items once the list is scrolled to its last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The call fires when lastVisibleItem + 1 equals the item count. For example,
                    // with 20 rows it fires when position 19 is visible after scrolling stops. The
                    // count includes any "load_more" row that showActions appended.
                    val lm = recyclerView.layoutManager as LinearLayoutManager?
                    lm?.let {
                        val lastVisibleItem = lm.findLastVisibleItemPosition()
                        val totalItemCount = recyclerView.layoutManager?.itemCount
                        totalItemCount?.let {
                            if (lastVisibleItem + 1 == it) {
                                presenter.showLoading()
                            }
                        }
                    }
                }
            }
        })
        // Attached last, once the adapter and views exist, because showActions, showLoading and
        // hideLoading touch recyclerView, emptyView and loadingView.
        presenter.attachView(this)
    }

    /**
     * Chooses the screen by the entity's runtime type; any other type is ignored.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        actionEntity.entity.let { entity ->
            when (entity) {
                is Task -> openTodoDetails(entity)
                is Transaction -> openTransactionDetails(entity)
                is Document2 -> openSignatureFile(entity)
                else -> {
                }
            }
        }
    }

    fun openTodoDetails(todo: Task) {
        val args = Bundle()
        val todoVO = BinderTodoVO().apply {
            copyFrom(todo)
        }
        args.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO))
        args.putBoolean("extra_need_clear_focus_for_edittext", true)
        ActivityNavigator.showFragment(
            activity,
            MXStackActivity::class.java,
            TodoDetailsFragment::class.java.name,
            args,
            "TodoDetailsFragment"
        )
    }

    override fun onBottomReached() {
    }

    /**
     * Replaces the adapter's items on each non-empty call instead of appending. An empty list
     * shows emptyView: with filters active it shows the no-filtered text; otherwise it disables
     * the filter button and shows the no-completed text. When z is true, a "load_more" row follows
     * the entries, so 10 entries become 11 rows.
     */
    override fun showActions(completedActions: List<ActionEntity>, z: Boolean) {
        hideLoading()
        completedActions.toMutableList().let {
            if (it.isEmpty()) {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
                if (selectedFilters != null && selectedFilters!!.isNotEmpty()) {
                    emptyText.setText(StringRes.no_filtered_actions)
                } else {
                    val filterText = AppContext.getString(StringRes.Filters)
                    setFilterButtonText(filterText, false)
                    emptyText.setText(StringRes.no_completed_actions)
                }
            } else {
                if (z) {
                    it.add(ActionEntity(type = "load_more"))
                }
                recyclerView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
                adapter.items.clear()
                adapter.items.addAll(it)
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun openTransactionDetails(transaction: Transaction) {
        // Asks the presenter for the transaction's Flow and opens it. The activity check skips
        // navigation when the fragment is no longer attached by the time the callback runs, and
        // errors are only logged.
        presenter?.showEntityAssignees(transaction, object : ResultCallback<Flow> {
            override fun onSuccess(flow: Flow?) {
                if (activity == null) return
                if (flow != null) {
                    BinderNavigator.openFlow(
                        context,
                        flow,
                        null
                    )
                }
            }

            override fun onError(i: Int, str: String) {
                Log.e("ActionsCompletedFragment", "fetchFlow: errorCode={}, message={}", i, str)
            }
        })
    }

    open override fun onToggleChanged(isPending: Boolean) {
    }

    override fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_actions, container, false)
    }

    fun openSignatureFile(signatureFile: Document2) {
        // Opens the file with the room's object id, which is null when onCreate resolved no room.
        BinderNavigator.openSignatureFile(context, room?.objectId, signatureFile)
    }
}

/*
 * Shows a conversation's actions as stacked sections in one RecyclerView. A ConcatAdapter joins a
 * your-turn adapter, a pending adapter and, after the first non-empty data, a bottom row that
 * opens completed actions. An OverviewActionsPresenter is created in onCreate for the board named
 * in the arguments, attached in onViewCreated, detached in onDestroyView and destroyed in
 * onDestroy, and it returns results through setDataList and the loading callbacks. A sort popup
 * saves the chosen order per user and board, and onResume reads that order back before the first
 * load. EventBus events and a conversation-change listener trigger reloads or a switch to another
 * board, and an optional child FileImportFragment overlays the list so actions can be added.
 */
package com.belrazo.mepsdk.actions

import todo.TodoDetailsFragment
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import theme.ThemeColors
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import app.sort.SortType
import app.common.AttendeeItem
import app.model.Document2
import app.model.Flow
import app.model.Room
import app.model.Task
import app.model.Transaction
import app.model.UserBinder
import app.config.DimenRes
import app.config.FeatureFlags2
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.meet.ResultCallback
import app.meet.SessionManager
import app.links.SortOrderMap
import app.links.SortOrderPersistentUtils
import app.core.AppContext
import app.core.BinderCollectionListener
import app.core.ChannelManager
import app.actions.ActionEntity
import app.actions.ActionListAdapter
import app.actions.CompletedActionsFragment
import app.actions.OverviewActionsPresenter
import app.actions.OverviewActionsPresenterImpl
import app.actions.OverviewView
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import fileimport.FileImportFragment
import qg.BinderEvent
import app.config.FeatureFlags
import parcel.ParcelUtils
import app.res.ResourceHelper
import mvp.MvpFragment
import app.util.BinderUtil
import app.util.FragmentUtil
import event.BusEvent

/**
 * 此片段显示操作列表（待办、流程、签字文件）。
 */
open class ActionsFragment : MvpFragment<OverviewActionsPresenter>(), OverviewView, ActionListAdapter.Listener {
    /**
     * Themed wrapper around the host context, built in onCreateView. Once it is set, getContext
     * returns it, so adapters, the sort popup and navigation calls all use the themed context.
     */
    private lateinit var contextTheme: ContextThemeWrapper

    /**
     * Container for the import overlay. It stays null unless initAddFileButton ran its add branch,
     * and each show or hide call uses ?. so a null container does nothing.
     */
    private var importView: View? = null
    /**
     * Child fragment that fills importView. It is created on first launch and found again in
     * childFragmentManager after a restore.
     */
    private var importFragment: FileImportFragment? = null
    private lateinit var mRecyclerView: RecyclerView
    protected lateinit var mEmptyView: View
    protected lateinit var mEmptyTitle: AppCompatTextView
    protected lateinit var mEmptySubtitle: AppCompatTextView
    /**
     * These read-only accessors let subclasses reach the empty-state views from their
     * showEmptyState or fillEntities overrides.
     */
    protected val emptyView get() = mEmptyView
    protected val emptyTitle get() = mEmptyTitle
    protected val emptySubtitle get() = mEmptySubtitle
    /**
     * Holds the your-turn and pending adapters from onViewCreated. setDataList appends
     * mViewCompleteAdapter to it.
     */
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var mYourTurnAdapter: ActionListAdapter
    private lateinit var mPendingAdapter: ActionListAdapter
    private lateinit var mViewCompleteAdapter:ActionListAdapter
    /**
     * Only boardId is set on this Room, taken from the arguments, from the UserBinderVO, or from a
     * BinderEvent in setBinder. It stays null when the arguments carry neither.
     */
    private var mBinder: Room? = null
    private var constraintLayout: ConstraintLayout? = null
    /**
     * Null or empty means unfiltered. A non-empty value makes reload call setFilterTypes instead
     * of refreshAll, makes onResume skip its load, and switches the empty-row labels to the "no
     * matching" text.
     */
    protected var filterTypes: IntArray? = null
    private lateinit var mLoadingView: View
    /**
     * True until the first load. setBinder and onResume clear it so the lists are not fetched a
     * second time on the next resume.
     */
    protected var needsLoad = true
    private lateinit var mAddAndSortLayout: ViewGroup
    private lateinit var mSortTypeButton: Button
    private lateinit var mBtnAddFile: Button

    /**
     * Overwritten by loadSortType in onResume and by the popup choice. It also decides which popup
     * row shows the check mark.
     */
    private var sortType = SortType.CREATION_TIME

    /** A conversation changed (an action in it made, done or changed, on any device): the lists follow. */
    private val boardsChanged = object : BinderCollectionListener<UserBinder> {
        // Any change in the watched collection reloads both lists, whatever items arrive.
        override fun onChanged(items: Collection<UserBinder>) = reload()
    }

    /** Loads the lists again, under the chosen filter when there is one. */
    private fun reload() {
        // Copying to a local lets the smart cast hold, because the property is mutable and could
        // change between the check and the call.
        val types = filterTypes
        if (types != null && types.isNotEmpty()) presenter.setFilterTypes(types) else presenter.refreshAll()
    }

    /**
     * Reads the "arg_is_from_overview" flag, which defaults to false when the flag or the whole
     * argument bundle is missing. When true, the add-actions button and the import overlay are
     * never set up, and each list adapter is told so.
     */
    private val isFromOverview: Boolean
        get() = if (arguments != null) requireArguments().getBoolean("arg_is_from_overview", false) else false

    private fun showViews() {
        // Shows the import overlay and the container above it together. hideViews reverses both.
        importView?.visibility = View.VISIBLE
        constraintLayout?.visibility = View.VISIBLE
    }

    /**
     * Supplies the sort popup rows. Each row has a title and a check icon that is shown only for
     * the active sort type.
     */
    class PopupMenuAdapter(private val context: Context, private val menuDataList: List<MenuData>) : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val menuData = menuDataList[position]
            val holder: ViewHolder
            val view: View

            // Views are inflated once and then reused through the holder stored in the view's tag.
            // A recycled convertView must therefore come from this adapter, or the tag cast fails.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(LayoutRes.item_sort_type_layout, parent, false)
                holder = ViewHolder()
                holder.mTitle = view.findViewById(IdRes.item_sort_type_title) as TextView
                holder.mCheckedIcon = view.findViewById(IdRes.actions_sort_type_checked) as ImageView
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }
            holder.mTitle.text = menuData.title
            if (menuData.isChecked) {
                holder.mCheckedIcon.visibility = View.VISIBLE
            } else {
                holder.mCheckedIcon.visibility = View.GONE
            }
            return view
        }

        override fun getItem(position: Int): MenuData {
            return menuDataList[position]
        }

        override fun getCount(): Int {
            return menuDataList.size
        }

        /**
         * The id equals the position, and onSortOptionSelected turns this id back into a SortType.
         * The row order built in showSortMenu therefore has to match SortType.getTypeByIndex.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        data class MenuData(val title: String, val isChecked: Boolean)

        class ViewHolder {
            lateinit var mTitle: TextView
            lateinit var mCheckedIcon: ImageView
        }
    }

    /**
     * Builds a three-row popup under the sort button. Rows are alphabetical, due date and creation
     * date, in that order, and each is checked when it equals the current sortType.
     */
    private fun showSortMenu(anchor: View) {
        val wrapper = contextTheme

        val listPopupWindow = ListPopupWindow(wrapper)
        val menuDataList = ArrayList<PopupMenuAdapter.MenuData>()

        menuDataList.add(PopupMenuAdapter.MenuData(
                ResourceHelper.getString(StringRes.Alphabetically),
                sortType == SortType.ALPHABETICALLY))

        menuDataList.add(PopupMenuAdapter.MenuData(
                ResourceHelper.getString(StringRes.Due_Date),
                sortType == SortType.DUE_DATE))

        menuDataList.add(PopupMenuAdapter.MenuData(
                ResourceHelper.getString(StringRes.Creation_Date),
                sortType == SortType.CREATION_TIME))

        val adapter = PopupMenuAdapter(wrapper, menuDataList)
        listPopupWindow.setAdapter(adapter)
        listPopupWindow.setAnchorView(anchor)
        listPopupWindow.setOnItemClickListener { adapterView, view, i, l -> onSortOptionSelected(listPopupWindow, adapterView, view, i, l) }
        // The height is set by hand: row height times row count, plus 16dp. With a 48dp row
        // height, three rows come to 48*3+16 = 160dp. The -8dp offset pulls the popup up over the
        // anchor.
        listPopupWindow.setContentWidth(ActivityNavigator.dpToPx(context, 200.0f))
        val height = ResourceHelper.getDimension(DimenRes.item_height)
        val count = adapter.count
        listPopupWindow.setHeight(height.toInt() * count + ActivityNavigator.dpToPx(context, 16.0f))
        listPopupWindow.setVerticalOffset(ActivityNavigator.dpToPx(context, -8.0f))
        listPopupWindow.show()
    }


    /**
     * Dismisses the popup and sets sortType from the clicked row's id, which is its position.
     */
    private fun onSortOptionSelected(listPopupWindow: ListPopupWindow, adapterView: AdapterView<*>?, view: View?, index: Int, id: Long) {
        listPopupWindow.dismiss()
        sortType = SortType.getTypeByIndex(id.toInt())
        // Remember sort type.
        val order = SortOrderMap.Order()
        when (sortType) {
            SortType.ALPHABETICALLY -> order.setSortType("actions_alphabet")
            SortType.DUE_DATE -> order.setSortType("actions_due_date")
            SortType.CREATION_TIME -> order.setSortType("creation_time")
            else -> {}
        }
        // The choice is saved and sent to the presenter only when a board is known. Without a
        // board, sortType still changes, so the popup check marks follow the choice while the list
        // order does not.
        val binderId = mBinder?.boardId
        if (binderId != null) {
            SortOrderPersistentUtils.putUserOrder(SessionManager.getInstance().currentUser.userId, binderId, order)

            // AttendeeItem.valueOf needs a constant with exactly the SortType name and throws
            // IllegalArgumentException otherwise.
            presenter.applySortOrder(AttendeeItem.valueOf(sortType.name))
        }
    }

    /**
     * Gone 只是隐藏了且不占用控件的空间；
     * INVISIBLE是隐藏了但占用控件的空间。
     */
    private fun setAddAndSortVisible(isVisible: Boolean) {
        // The sort button follows the flag. With false, the surrounding layout still stays visible
        // when canAddActions allows adding, so the add button remains reachable in the empty
        // state.
        if (isVisible) {
            mAddAndSortLayout.visibility = View.VISIBLE
            mSortTypeButton.visibility = View.VISIBLE
        } else {
            mAddAndSortLayout.visibility = if (canAddActions()) View.VISIBLE else View.GONE
            mSortTypeButton.visibility = View.GONE
        }
    }

    /**
     * Switches the fragment to another board. The old presenter is detached and destroyed first,
     * so its callbacks stop reaching this view, and a fresh presenter is then attached and loaded.
     */
    private fun setBinder(userBinder: UserBinder) {
        //清理出新Binder外的数据
        presenter?.let {
            it.detachView()
            it.destroy()
            presenter = null
        }
        mBinder = Room()
        mBinder!!.boardId = userBinder.boardId

        val args = arguments
        if (args != null) {
            // The argument is rewritten only when it already held a board id. The bundle is passed
            // on by onBottomReached, so the completed-actions screen then opens for the new board.
            if (!TextUtils.isEmpty(args.getString("binder_id"))) {
                args.putString("binder_id", userBinder.boardId)
            }
        }

        presenter = OverviewActionsPresenterImpl()
        presenter.setRoom(mBinder)
        presenter.attachView(this)
        presenter.refreshAll()
        // This load replaces the one onResume would run, so onResume must not fetch again.
        needsLoad = false
    }

    /**
     * A restricted conversation never allows adding. Otherwise, because && binds tighter than ||,
     * canShare and canEdit count only when b2 is true (the user can create actions and is owner).
     * Invite, add members, remove, assign with actions enabled, delete, archive and transfer each
     * suffice alone. For example, canShare alone without ownership gives false, and canInvite
     * alone gives true.
     */
    private fun canAddActions(): Boolean {
        if (BinderUtil.isConversationRestricted(mBinder)) {
            return false
        }
        val capabilityState = AppContext.getInstance().capabilityState
        val b1 = capabilityState.canCreateAction()
        val owner = SessionManager.getInstance().currentUser.isOwner
        val b2 = b1 && owner
        val b3 = capabilityState.canAddMembers()
        val b4 = capabilityState.canInvite()
        val b5 = capabilityState.canRemove()
        val b6 = capabilityState.canEdit()
        val b7 = capabilityState.canAssign() && FeatureFlags.getInstance().isEnabled(FeatureFlags2.ACTIONS_ENABLED)
        val b8 = capabilityState.canShare()
        val b9 = capabilityState.canDelete()
        val b10 = capabilityState.canArchive()
        val b11 = capabilityState.canTransfer()
        if ((b8 || b4 || b3 || b5 || b6 || b10 || b11) && b2 || b4 || b3 || b5 || b7 || b9 || b10 || b11) {
            return true
        }
        return false
    }

    /**
     * Besides hiding both containers, this closes the import fragment, so an unfinished import
     * does not stay open behind the list.
     */
    private fun hideViews() {
        importView?.visibility = View.GONE
        constraintLayout?.visibility = View.GONE
        importFragment?.close()
    }

    /**
     * Reads the saved order for the current user and this board. A missing user order, board entry
     * or Order gives CREATION_TIME, as does any unknown key. The result is stored in sortType as
     * well as returned.
     */
    private fun loadSortType(): SortType {
        val userOrder = SortOrderPersistentUtils.getUserOrder(SessionManager.getInstance().currentUser.userId)
        if (userOrder != null) {
            val entry = userOrder.getEntry(mBinder?.boardId)
            if (entry != null) {
                val order = entry.order
                if (order != null) {
                    val orderType = order.getSortType()
                    sortType = when {
                        orderType == "actions_alphabet" -> SortType.ALPHABETICALLY
                        orderType == "actions_due_date" -> SortType.DUE_DATE
                        else -> SortType.CREATION_TIME
                    }
                    return sortType
                }
            }
        }
        sortType = SortType.CREATION_TIME
        return sortType
    }

    private fun initAddFileButton(view: View, savedInstanceState: Bundle?) {
        // All import wiring is skipped when the fragment is opened from the overview or when
        // adding is not allowed. importView and constraintLayout then stay null.
        if (!isFromOverview && canAddActions()) {
            importView = view.findViewById(IdRes.import_container)
            importView?.visibility = View.GONE
            constraintLayout = view.findViewById(IdRes.actions_container)
            // A new FileImportFragment is added only on first creation. After a restore, the child
            // manager has already recreated it, so it is looked up and its callback re-bound
            // instead.
            if (savedInstanceState == null && importFragment == null) {
                val args = Bundle()
                // 记录FileImportFragment请求处的标识
                args.putString("REQUEST_FROM", "actions")
                // Needs mBinder to be set. The parent fragment is cast to ParentCallback: a null
                // parent passes as null, and a parent of another type throws ClassCastException.
                importFragment = FileImportFragment.newInstance(parentFragment as FileImportFragment.ParentCallback?, mBinder!!.userBinder.boardId, false, args)
                FragmentUtil.addFragment(childFragmentManager, importFragment, null, IdRes.import_container)
            } else {
                importFragment =
                        FragmentUtil.findFragment(childFragmentManager, IdRes.import_container) as FileImportFragment
                importFragment!!.setCallback(parentFragment as FileImportFragment.ParentCallback?)
            }

            // The add button appears only on this path, with a label that formats the actions
            // label into the Add_Format string.
            mAddAndSortLayout.visibility = View.VISIBLE
            mBtnAddFile.visibility = View.VISIBLE
            mBtnAddFile.text = ResourceHelper.getString(StringRes.Add_Format, getString(StringRes.Actions_Label))
            mBtnAddFile.setOnClickListener { view -> onAddFileClicked(view) }
            val closeButton = view.findViewById<View>(IdRes.close_button)
            closeButton.setOnClickListener { view -> onOverlayClicked(view) }
        }
    }

    /**
     * @return true if the back press event has been handled, false if we should invoke the system behavior.
     */
    override fun onBackPressed(): Boolean {
        //如果导入容器显示在前台，则隐藏它
        if (importView != null && importView!!.visibility == View.VISIBLE) {
            // Back closes the import overlay first. It reaches the system only when the overlay is
            // hidden or was never set up.
            hideViews()
            return true
        }
        return false
    }

    /**
     * Copies the Task into a BinderTodoVO, wraps it as a Parcelable and opens the details screen
     * in a stacked activity. The extra flag asks that screen to clear focus from its edit text.
     */
    fun openTodoDetails(todo: Task) {
        val arguments = Bundle()
        val todoVO = BinderTodoVO()
        todoVO.copyFrom(todo)
        arguments.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO))
        arguments.putBoolean("extra_need_clear_focus_for_edittext", true)
        ActivityNavigator.openStackFragment(activity, MXStackActivity::class.java, TodoDetailsFragment::class.java.name, arguments, TAG_TODO_DETAILS)
    }

    fun openFlowDetails(transaction: Transaction) {
        // The flow is fetched asynchronously. The activity check drops a result that arrives after
        // the fragment has left its activity, and both a null flow and an error only end without
        // navigation.
        presenter?.fetchTransactionDetail(transaction, object : ResultCallback<Flow?> {
            override fun onCompleted(flow: Flow?) {
                if (activity == null)
                    return
                if (flow != null) {
                    BinderNavigator.openFlow(context, flow, null)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "fetchFlow: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    override fun setDataList(
        yourTurns: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        isYourTurnCheckEnabled: Boolean,
        isPendingCheckEnabled: Boolean,
        isDone: Boolean
    ) {
        // The loading indicator is hidden for both the empty and the filled outcome.
        hideLoading2()
        // The full empty state is shown only when both lists are empty and isYourTurnCheckEnabled
        // is false. In every other case the sections are drawn, with an empty row where a list has
        // no items.
        if (yourTurns.isEmpty() && pendingActions.isEmpty() && !isYourTurnCheckEnabled)
        {
            mRecyclerView.visibility = View.GONE
            mEmptyView.visibility = View.VISIBLE
            showEmptyState()
        }
        else{
            val yourTurnItems:MutableList<ActionEntity> = mutableListOf()
            // Subclass hook. The base version only shows the add and sort controls, while an
            // override can put rows ahead of the your-turn header because it receives the same
            // list.
            fillEntities(yourTurnItems, yourTurns,pendingActions,isYourTurnCheckEnabled)

            mRecyclerView.visibility = View.VISIBLE
            mEmptyView.visibility = View.GONE

            var header = ActionEntity(type = "header")
            header.label =getString(StringRes.Your_Turn)
            // The count shows "50+" when isDone is set or there are more than 50 items. For
            // example, 12 items with isDone false show "12", and 60 items show "50+".
            header.summary = if(isDone || yourTurns.size  > 50) "50+" else yourTurns.size.toString()
            yourTurnItems.add(header)

            if (!yourTurns.isEmpty()) {
                yourTurnItems.addAll(yourTurns)
                if(isDone){
                    // A load-more row follows the list only when isDone is set. Its selected flag
                    // is true here and false for the pending row, so the adapter can tell the two
                    // rows apart.
                    var item2LoadMore  = ActionEntity(type = "data_load_more")
                    item2LoadMore.selected = true
                    yourTurnItems.add(item2LoadMore)
                }
            } else {
                var item2EmptyYourTurn = ActionEntity(type = "empty")
                // The empty-row text depends on whether a filter is active.
                if (filterTypes != null && filterTypes!!.size > 0) {
                    item2EmptyYourTurn.label = getString(StringRes.No_Matching_Actions)
                } else {
                    item2EmptyYourTurn.label = getString(StringRes.No_Your_Turn_Actions)
                }
                yourTurnItems.add(item2EmptyYourTurn)
            }
            // The adapter's list is cleared and refilled in place, and the whole section is
            // redrawn, because no per-item change is computed.
            mYourTurnAdapter.items.clear()
            mYourTurnAdapter.items.addAll(yourTurnItems)
            mYourTurnAdapter.notifyDataSetChanged()

            val pendings:MutableList<ActionEntity> = mutableListOf()
            header = ActionEntity(type = "header")
            header.label = getString(StringRes.Pending_Actions)
            // Same rule as the your-turn header, but keyed on isPendingCheckEnabled, which also
            // decides the load-more row below.
            header.summary = if(isPendingCheckEnabled || pendingActions.size > 50) "50+" else pendingActions.size.toString()
            pendings.add(header)

            if (!pendingActions.isEmpty()) {
                pendings.addAll(pendingActions)
                if(isPendingCheckEnabled) {
                    var item2LoadMore  = ActionEntity(type = "data_load_more")
                    item2LoadMore.selected = false
                    pendings.add(item2LoadMore)
                }
            } else {
                var item2EmptyPending = ActionEntity(type = "empty")
                if (filterTypes != null && filterTypes!!.size > 0) {
                    item2EmptyPending.label = getString(StringRes.No_Matching_Actions)
                } else {
                    item2EmptyPending.label = getString(StringRes.No_Pending_Actions)
                }
                pendings.add(item2EmptyPending)
            }

            mPendingAdapter.items.clear()
            mPendingAdapter.items.addAll(pendings)
            mPendingAdapter.notifyDataSetChanged()

            var viewComplete = mutableListOf<ActionEntity>()
            // The single "bottom" row lives in its own adapter. onBottomReached, the listener
            // callback, opens CompletedActionsFragment.
            var item2Bottom = ActionEntity(type = "bottom")
            viewComplete.add(item2Bottom)
            mViewCompleteAdapter.items.clear()
            mViewCompleteAdapter.items.addAll(viewComplete)
            mViewCompleteAdapter.notifyDataSetChanged()
            // This adds the third section to the ConcatAdapter, which onViewCreated built with
            // only the first two.
            concatAdapter.addAdapter(mViewCompleteAdapter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            // A "binder_id" argument takes precedence. Otherwise the board is taken from a wrapped
            // UserBinderVO parcelable.
            val boardId = requireArguments().getString("binder_id")
            if (!TextUtils.isEmpty(boardId)) {
                mBinder = Room()
                mBinder!!.boardId = boardId
            }
            else {
                //获取Binder
                val tmp = if (Build.VERSION.SDK_INT >= 33) {
                    requireArguments().getParcelable("UserBinderVO", Parcelable::class.java)
                } else {
                    requireArguments().getParcelable<Parcelable>("UserBinderVO")
                }
                // ParcelUtils.unwrap is cast to a nullable UserBinderVO, so a missing entry leaves
                // mBinder null, while an object of another type throws.
                val binderVO = ParcelUtils.unwrap(tmp) as UserBinderVO?
                if (binderVO != null) {
                    val binder = binderVO.toUserBinder()
                    mBinder = Room()
                    mBinder!!.boardId = binder.boardId
                }
            }

        }
        // Matched by the unregister call in onDestroy, so this happens once per fragment instance, not
        // per view.
        EventBus.getDefault().register(this)
        // Registered here and removed in onDestroy with the same listener object, so reloads can
        // happen while the view is gone.
        ChannelManager().addListener(boardsChanged)

        // The presenter exists before any view. It is attached in onViewCreated and can be
        // replaced by setBinder.
        presenter = OverviewActionsPresenterImpl()
        presenter.setRoom((mBinder))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflater is cloned with the themed wrapper, so the layout inflates under the theme
        // chosen by ThemeColors.
        contextTheme = ContextThemeWrapper(super.getContext(), ThemeColors.getInstance().getThemeResId(super.getContext()))
        val localInflater = inflater.cloneInContext(contextTheme)
        return localInflater.inflate(LayoutRes.fragment_actions, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Both subscriptions are released before the presenter is destroyed.
        EventBus.getDefault().unregister(this)
        ChannelManager().removeListener(boardsChanged)

        presenter?.let {
            it.destroy()
            presenter = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only detached here. The presenter survives a view rebuild and is destroyed in onDestroy.
        presenter?.detachView()
    }

    override fun onResume() {
        super.onResume()
        // The first resume without a filter loads the stored sort type into the presenter before
        // refreshing, so the first list arrives already sorted. Later resumes do nothing.
        if (needsLoad && (filterTypes == null || filterTypes!!.size <= 0)) {
            presenter.applySortType(AttendeeItem.valueOf(loadSortType().name))
            presenter.refreshAll()
            needsLoad = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mEmptyView = view.findViewById(IdRes.layout_empty)
        mEmptyTitle = view.findViewById<AppCompatTextView>(IdRes.action_empty_title)
        mEmptySubtitle = view.findViewById<AppCompatTextView>(IdRes.action_empty_subtitle)
        mAddAndSortLayout = view.findViewById(IdRes.new_action_layout)
        mBtnAddFile = view.findViewById(IdRes.btn_add_actions)
        mSortTypeButton = view.findViewById(IdRes.actions_sort_by)

        mSortTypeButton.setOnClickListener { view -> onSortButtonClicked(view) }
        mLoadingView = view.findViewById(IdRes.loading_progressbar)

        mRecyclerView = view.findViewById(IdRes.recyclerview_actions)
        // The layout manager catches an IndexOutOfBoundsException during child layout and logs it,
        // so the crash is avoided and that layout pass is skipped.
        mRecyclerView.layoutManager = object :LinearLayoutManager(activity,RecyclerView.VERTICAL,false) {
            override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
                try {
                    super.onLayoutChildren(recycler, state)
                }
                catch (ex:IndexOutOfBoundsException)
                {
                    Log.e(TAG, "IndexOutOfBoundsException")
                }
            }
        }
        // Three adapters of the same class share this fragment as their listener, and each is told
        // whether the screen comes from the overview.
        mYourTurnAdapter = ActionListAdapter(context,isFromOverview)
        mYourTurnAdapter.setListener(this)
        mPendingAdapter = ActionListAdapter(context, isFromOverview)
        mPendingAdapter.setListener(this)
        mViewCompleteAdapter = ActionListAdapter(context, isFromOverview)
        mViewCompleteAdapter.setListener(this)
        concatAdapter = ConcatAdapter(
            mYourTurnAdapter,
            mPendingAdapter
        )
        mRecyclerView.adapter = concatAdapter
        (mRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // Runs after mAddAndSortLayout and mBtnAddFile are found, because it sets their visibility
        // and click handling.
        initAddFileButton(view, savedInstanceState)

        // Attached last, so any callback the presenter makes finds every view field set.
        presenter.attachView(this)
    }

    override fun onActionSelected(actionEntity: ActionEntity) {
        // The import overlay is closed before navigating. Entities other than Task, Transaction or
        // Document2 are ignored.
        hideViews()
        val entity = actionEntity.entity
        if (entity is Task) {
            openTodoDetails(entity)
        } else if (entity is Transaction) {
            openFlowDetails(entity)
        } else if (entity is Document2) {
            openSignatureFile(entity)
        }
    }

    override fun onBottomReached() {
        // Passes this fragment's own arguments on unchanged, so the completed list uses the same
        // board keys.
        ActivityNavigator.openStackFragment(activity, MXStackActivity::class.java, CompletedActionsFragment::class.java, arguments)
    }

    private fun onOverlayClicked(view: View) {
        hideViews()
    }

    private fun onSortButtonClicked(view: View) {
        showSortMenu(mSortTypeButton)
    }

    private fun onAddFileClicked(view: View) {
        showViews()
    }

    fun openSignatureFile(signatureFile: Document2) {
        // Uses mBinder's binderId, not the boardId this fragment sets. It is passed as null when
        // no board is known.
        BinderNavigator.openSignature(context, mBinder?.binderId, signatureFile)
    }

    /**
     * Called in setDataList before the your-turn header is added. entities is the list the header
     * and rows are appended to.
     */
    protected open fun fillEntities(entities: MutableList<ActionEntity>, yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, is_task_check: Boolean) {
        setAddAndSortVisible(true)
    }

    /**
     * Called only for the full empty state. Subclasses can fill emptyTitle and emptySubtitle here.
     */
    protected open fun showEmptyState() {
        setAddAndSortVisible(false)
    }

    override fun refreshView() {
        presenter.refreshAll()
    }

    /**
     * The toggle flag is passed straight to the presenter's loadMore.
     */
    override fun onToggleChanged(isApprovals: Boolean){
        presenter.loadMore(isApprovals)
    }

    override fun hideLoading() {
        hideLoading2()
    }

    override fun showLoading() {
        mLoadingView.visibility = View.VISIBLE
    }

    fun hideLoading2() {
        mLoadingView.visibility = View.GONE
    }

    /**
     * Returns the themed wrapper once onCreateView has run, and the plain host context before that
     * or if the view was never created.
     */
    override fun getContext(): Context? {
        return if (this::contextTheme.isInitialized) contextTheme else super.getContext()
    }

    @Subscribe
    fun processEvents(event: BinderEvent) {
        // Only boardId is copied from the event before the fragment switches boards through
        // setBinder.
        val userBinder = UserBinder().apply { boardId = event.binderId }
        setBinder(userBinder)
    }

    /**
     * A to-do completed (188) or opened again (189) on its details screen moves between the lists;
     * an action sent from the new-action screen (234) joins them; one answered (226) or deleted
     * (223) leaves or moves.
     */
    @Subscribe
    fun onTodoCompleted(event: BusEvent) {
        // Reloading goes through reload, so an active filter stays applied.
        if (event.code in intArrayOf(188, 189, 234, 226, 223)) reload()
    }

    companion object {
        private const val TAG = "ActionsFragment"

        /**
         * Passed as the fragment tag when the to-do details screen is opened.
         */
        private const val TAG_TODO_DETAILS = "TodoDetailsFragment"
    }
}

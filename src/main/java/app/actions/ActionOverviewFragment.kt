/*
 * Shows the actions list inherited from ActionsFragment, adds a filter button to the toolbar, and
 * opens the matching screen when an action is tapped. Filter choices go out to
 * ActionsFilterFragment as an int array and come back through onActivityResult. That method
 * updates the button label and then either passes the types to the presenter or refreshes
 * everything. A tap checks the network, then starts one CancelableLoad for the action's binder and
 * item, and its callback opens a document viewer, to-do details or, after a second fetch, a flow
 * screen. pendingRequest holds that single load and is cleared on success, on error, when loading
 * is cancelled and on destroy, so a new tap drops any earlier load.
 */
package app.actions

import todo.TodoDetailsFragment
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.LoadingHelper
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.mepsdk.actions.ActionsFragment
import com.belrazo.util.Log

import app.core.ChannelManager
import app.config.DimenRes
import app.config.IdRes
import app.config.MenuRes
import app.config.StringRes
import app.core.AppContext
import dialog.AlertDialogBuilder
import app.meet.ResultCallback
import app.model.Document2
import app.model.Flow
import app.model.Item
import app.model.Room
import app.model.Task
import app.model.Transaction
import app.overview.CancelableLoad
import parcel.ParcelUtils
import app.util.Preferences

/**
 * Action overview screen with a filter button in the options menu.
 */
class ActionOverviewFragment : ActionsFragment() {

    /**
     * Assigned only in onCreateOptionsMenu, so setFilterTitle changes nothing visible until the
     * menu has been built.
     */
    private var filterButton: Button? = null
    /**
     * At most one load is tracked here, and every new tap cancels the previous one before starting
     * its own.
     */
    private var pendingRequest: CancelableLoad? = null

    private fun cancelPendingRequest() {
        // The also block runs even when nothing was pending, because ?.cancel() then yields null,
        // so the field always ends up null.
        pendingRequest?.cancel().also { pendingRequest = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        (requireActivity() as? AppCompatActivity)?.supportActionBar?.setTitle(StringRes.action_overview_title)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_actions_filter, menu)
        val menuItem = menu.findItem(IdRes.menu_filter)
        // The filter menu item must carry an action view, or this throws. The button is looked up
        // inside that view rather than in the menu.
        val view = menuItem.actionView!!
        filterButton = view.findViewById(IdRes.btn_filter)
        filterButton?.setOnClickListener { onFilterButtonClick(it) }
        // The button starts enabled with the plain label. fillEntities or showEmptyState may
        // disable it later.
        setFilterTitle(getString(StringRes.Filters), true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any item load still running so that its callback does not open screens or
        // dialogs after the fragment is gone.
        cancelPendingRequest()
    }

    override fun fillEntities(
        entities: MutableList<ActionEntity>,
        yourTurns: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        isNetworkAvailable: Boolean
    ) {
        // The guide row appears only while the stored flag is true, defaulting to true, and no
        // filter is applied, so applying a filter hides it.
        val showOverviewGuide = Preferences.get(context, "show_action_overview_guide_message", true) as Boolean &&
            filterTypes.isNullOrEmpty()
        // With no filter and both lists empty there is nothing to filter, so the button is
        // disabled. With a filter active it stays enabled so the user can clear the filter.
        if (filterTypes.isNullOrEmpty()) {
            if (yourTurns.isNullOrEmpty() && pendingActions.isNullOrEmpty()) {
                setFilterTitle(getString(StringRes.Filters), false)
            }
        }
        Log.d("ActionsFragment", "preloadData: showGuide=$showOverviewGuide")
        if (showOverviewGuide) {
            // The guide row is only a type marker with no binder or item. It is added after the
            // other rows the caller already put in entities.
            entities.add(ActionEntity(type = "guide"))
        }
    }

    override fun showEmptyState() {
        // An empty list leaves nothing to filter, so the button is disabled here as well.
        setFilterTitle(getString(StringRes.Filters), false)
        val lp = emptyView.layoutParams as ConstraintLayout.LayoutParams
        lp.setMargins(
            AppContext.dpToPx(DimenRes.empty_view_margin_horizontal),
            AppContext.dpToPx(DimenRes.empty_view_margin_top),
            AppContext.dpToPx(DimenRes.empty_view_margin_horizontal),
            0
        )
        emptyView.layoutParams = lp
        emptyTitle.text = getString(StringRes.empty_actions_title)
        emptySubtitle.text = getString(StringRes.empty_actions_message)
    }

    private fun onFilterButtonClick(view: View) {
        openFilterPicker()
    }

    private fun openFilterPicker() {
        val bundle = Bundle()
        // Passes the current filter types so the picker can open with them preselected. The value
        // is null when no filter has been chosen yet.
        bundle.putIntArray("mSelectedItems", filterTypes)
        // The result comes back to onActivityResult under REQUEST_CODE_PICK_FILTER.
        ActivityNavigator.startStackActivityForResult(
            context, this, REQUEST_CODE_PICK_FILTER, MXStackActivity::class.java,
            ActionsFilterFragment::class.java.name,
            bundle
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the filter picker is handled. Cancelled pickers and other
        // request codes leave the filter unchanged.
        if (Activity.RESULT_OK != resultCode || requestCode != REQUEST_CODE_PICK_FILTER) {
            return
        }
        // The picker must return an int array under "result". An empty array means every filter
        // was cleared.
        val types = data?.getIntArrayExtra("result")!!
        filterTypes = types
        // For example, three returned types show the Filters_x label with 3 and hand all three to
        // the presenter. An empty array restores the plain label and reloads everything
        // unfiltered.
        if (filterTypes!!.isNotEmpty()) {
            setFilterTitle(
                getString(StringRes.Filters_x, filterTypes!!.size),
                true
            )
            presenter.setFilterTypes(filterTypes!!)
        } else {
            setFilterTitle(
                getString(StringRes.Filters),
                true
            )
            presenter.refreshAll()
        }
    }

    private fun setFilterTitle(title: String, enable: Boolean) {
        Log.d("ActionsFragment", "setFilterTitle: enable=$enable")
        filterButton?.text = title
        filterButton?.isEnabled = enable
    }

    override fun onActionSelected(actionEntity: ActionEntity) {
        actionEntity.let { entity ->
            needsLoad = true
            if (!AndroidUtils.isNetworkConnected(context)) {
                // Offline taps never start a load. The dialog's retry button calls this method
                // again, which checks the network once more.
                showConfirmDialog { dialog, which -> retryAction(entity, dialog, which) }
                return
            }
            // Dismissing the loading indicator cancels the load through onLoadingCancelled.
            LoadingHelper.showLoading(context, true) {
                onLoadingCancelled(it)
            }
            cancelPendingRequest()
            // Defaults apply to any item that is not a Task or Transaction, including Document2:
            // the type stays "signature" and the id stays 0L unless a branch below sets it.
            var entityId: Any = 0L
            var entityType = "signature"
            val item = entity.entity
            when (item) {
                is Document2 -> {
                    entityId = item.id
                }
                is Task -> {
                    entityId = item.id
                    entityType = "todo"
                }
                is Transaction -> {
                    entityId = item.id
                    entityType = "transaction"
                }
            }
            // No binder id means no load is created, so the loading indicator that was just shown
            // is hidden again below.
            pendingRequest = entity.binderId?.let { binderId ->
                CancelableLoad(
                    binderId, entityType, entityId,
                    object : ResultCallback<Item> {
                        override fun onSuccess(item: Item?) {
                            // The finished load is released first, so a later tap does not try to
                            // cancel it.
                            cancelPendingRequest()
                            LoadingHelper.hideLoading()
                            if (item != null) {
                                // Even when the item loaded, a missing local binder shows the
                                // unavailable dialog instead of opening anything.
                                val binder = ChannelManager().getBinderById(entity.binderId!!)
                                if (binder == null) {
                                    showInfoDialog()
                                    return
                                }

                                Room(entity.binderId)
                                if (item is Document2) {
                                    val document = item as Document2

                                    // A document opens only with a feed sequence, which defaults
                                    // to 0 and is null only when passed in explicitly. Otherwise
                                    // the tap just closes the loading indicator.
                                    if (entity.feedSequence != null) {
                                        BinderNavigator.openDocument(
                                            this@ActionOverviewFragment.context,
                                            entity.binderId,
                                            document,
                                            6,
                                            entity.feedSequence!!
                                        )
                                    }
                                } else if (item is Task) {
                                    val bundle = Bundle()
                                    val vo = BinderTodoVO()
                                    // The to-do details are copied from the entity's own Task, not
                                    // from the item the load returned.
                                    vo.copyFrom(entity.entity as Task?)
                                    bundle.putParcelable("BinderTodoVO", ParcelUtils.wrap(vo))
                                    bundle.putInt("arg_start_from_tag", 4)

                                    if (entity.feedSequence != null) {
                                        bundle.putLong("feed_sequence", entity.feedSequence!!)
                                    }
                                    bundle.putBoolean("extra_need_clear_focus_for_edittext", true)
                                    ActivityNavigator.startStackActivityWithTag(
                                        this@ActionOverviewFragment.activity, MXStackActivity::class.java,
                                        TodoDetailsFragment::class.java.name, bundle, "TodoDetailsFragment"
                                    )
                                } else if (item is Transaction) {
                                    (presenter as OverviewActionsPresenter).fetchTransactionDetail(
                                        item,
                                        object : ResultCallback<Flow?> {
                                            override fun onSuccess(flow: Flow?) {
                                                // This second fetch can finish after the fragment
                                                // has left its activity, and then nothing is opened.
                                                if (this@ActionOverviewFragment.activity == null) {
                                                    return
                                                }

                                                val bundle = Bundle()

                                                // Tag 5 marks a flow opened from here, as tag 4 does
                                                // for to-do details above.
                                                bundle.putInt("arg_start_from_tag", 5)

                                                if (entity.feedSequence != null) {
                                                    bundle.putLong("feed_sequence", entity.feedSequence!!)
                                                }
                                                BinderNavigator.openFlow(this@ActionOverviewFragment.context, flow, bundle)
                                            }

                                            override fun onError(errorCode: Int, message: String) {
                                                // A failed transaction-detail fetch offers a retry
                                                // that repeats the whole tap, including the first
                                                // load.
                                                showRetryDialog { _, _ -> onActionSelected(entity) }
                                            }
                                        })
                                }
                            } else {
                                showInfoDialog()
                            }
                        }
                        override fun onError(errorCode: Int, message: String) {
                            cancelPendingRequest()
                            LoadingHelper.hideLoading()
                            // Any code other than 3000 shows the load-failed retry dialog. Code
                            // 3000 shows the same dialog while the network is up, and the
                            // network-unavailable dialog only while it is down.
                            if (errorCode != 3000) {
                                showRetryDialog { _, _ -> onActionSelected(entity) }
                            } else if (AndroidUtils.isNetworkConnected(AppContext.getContext())) {
                                showRetryDialog { _, _ -> onActionSelected(entity) }
                            } else {
                                showConfirmDialog { _, _ -> onActionSelected(entity) }
                            }
                        }
                    })
            }
            if (pendingRequest == null) {
                LoadingHelper.hideLoading()
            }
            // Runs after pendingRequest is assigned, so the callbacks can clear it through
            // cancelPendingRequest.
            pendingRequest?.start()
        }
    }

    private fun onLoadingCancelled(dialogInterface: DialogInterface) {
        // cancel the pending request
        cancelPendingRequest()
    }

    private fun showInfoDialog() {
        // Each dialog helper does nothing when the fragment has no context.
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.setTitle(StringRes.action_unavailable_title)
            ?.setMessage(StringRes.action_unavailable_message)
            ?.setPositiveButton(StringRes.dialog_dismiss, null)
        builder?.show()
    }

    private fun showConfirmDialog(listener: DialogInterface.OnClickListener) {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.setTitle(StringRes.network_unavailable_title)
            ?.setMessage(StringRes.network_unavailable_message)
            ?.setNegativeButton(StringRes.dialog_dismiss, null)
            ?.setPositiveButton(StringRes.retry, listener)
        builder?.show()
    }

    private fun showRetryDialog(listener: DialogInterface.OnClickListener) {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.setTitle(StringRes.load_failed_title)
            ?.setMessage(StringRes.load_failed_message)
            ?.setNegativeButton(StringRes.dialog_dismiss, null)
            ?.setPositiveButton(StringRes.retry, listener)
        builder?.show()
    }

    private fun retryAction(actionEntity: ActionEntity, dialog: DialogInterface?, which: Int) {
        // The dialog and button arguments are ignored. Retrying is simply a fresh tap on the same
        // entity.
        onActionSelected(actionEntity)
    }

    override fun onBottomReached() {
        // Marks the list for reloading, then opens the full pending-actions screen with this
        // fragment's own arguments.
        needsLoad = true
        ActivityNavigator.startStackActivity(
            activity,
            MXStackActivity::class.java,
            PendingActionsFragment::class.java,
            arguments
        )
    }

    companion object {
        /**
         * Links the request made in openFilterPicker to the result check in onActivityResult.
         */
        private const val REQUEST_CODE_PICK_FILTER = 2021
    }

}

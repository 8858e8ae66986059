/*
 * Shows the user's notifications in a list with an empty state and a toolbar clear button. Row
 * taps and dialog answers go to a NotificationPresenter, and what it pushes back arrives through
 * NotificationView. onCreate builds the presenter and calls onReady, and onViewCreated wires the
 * adapter before attaching the view. Each list update recomputes the empty state. A guide-message
 * flag in Preferences counts as one extra row, and a saved-state flag decides which teardown
 * callback releases the presenter.
 */
package notifications

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.BinderManager
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import app.core.AppContext
import dialog.AlertDialogBuilder
import app.meeting.openMelroVio
import app.mention.MentionsListFragment
import app.model.Document2
import app.model.Flow
import app.model.Item
import app.model.Task
import app.model.Transaction
import app.model.UserBinder
import app.model.UserNotification
import app.model.UserRelation
import mvp.MvpFragment
import app.util.Preferences
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity

class NotificationsFragment : MvpFragment<NotificationPresenter>(), NotificationView, UserNotificationAdapter.ActionListener {
    companion object {
        /**
         * Bundle key that marks this instance as having gone through onSaveInstanceState; onCreate
         * reads it back into statusChanged.
         */
        private const val STATUS_CHANGED = "is_status_changed"
    }

    lateinit var mToolbar: Toolbar
    /**
     * The clear button in the menu item's action view; it stays null until onCreateOptionsMenu
     * runs, hence the safe calls in updateEmptyState.
     */
    private var actionButton: Button? = null
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: UserNotificationAdapter
    /**
     * Empty-state layout; its visibility in onDestroy decides whether the guide flag is turned
     * off.
     */
    lateinit var mEmpty: ConstraintLayout
    /**
     * True only when onCreate received a bundle written by onSaveInstanceState; it picks whether
     * onDestroyView or onDestroy releases the presenter.
     */
    private var statusChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Copies the saved guide flag back into Preferences, defaulting to true, so
        // getNotificationCount reads the value from before recreation.
        savedInstanceState?.let {
            Preferences.put(
                context,
                UserNotificationAdapter.GuideMessageKey.guideKey, it.getBoolean(
                    UserNotificationAdapter.GuideMessageKey.guideKey, true
                )
            )
            statusChanged = it.getBoolean(STATUS_CHANGED, false)
        }

        setHasOptionsMenu(true)

        // onReady runs here, before onViewCreated attaches the view, so the presenter is readied
        // while it has no view.
        presenter = NotificationsPresenter().apply {
            onReady(null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mToolbar = view.findViewById(IdRes.toolbar)
        setupToolbar()

        mEmpty = view.findViewById(IdRes.action_item_empty)

        mRecyclerView = view.findViewById(IdRes.notifications_recyclerview)
        mRecyclerView.layoutManager = LinearLayoutManager(context)

        // The fragment is the adapter's ActionListener, so row taps arrive in the listener
        // overrides below.
        mAdapter = UserNotificationAdapter(context).apply {
            setListener(this@NotificationsFragment)
        }
        mRecyclerView.adapter = mAdapter

        // Attached only after mAdapter and mRecyclerView are set, since the NotificationView
        // methods here write to them.
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        activity?.let { a ->
            a as AppCompatActivity
            a.setSupportActionBar(mToolbar)
            a.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuRes.menu_notifications, menu)

        // The button is looked up inside the menu item's action view; the !! throws if that menu
        // item has no action view.
        actionButton = menu.findItem(IdRes.menu_item_action).actionView!!.findViewById(IdRes.btn_action)
        actionButton?.apply {
            text = getText(StringRes.clear_action)
        }
        actionButton?.setOnClickListener {
            showClearDialog()
        }

        // Enabled only when real rows exist: with the guide shown and two adapter rows the count
        // is 1, so the button is enabled.
        val notificationCount = getNotificationCount()
        actionButton?.isEnabled = notificationCount > 0

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.finish()
            return true
        }
        // where I was mentioned (nothing else opens the mentions list)
        if (item.itemId == IdRes.menu_item_mentions) {
            BinderNavigator.showFragment(activity, MentionsListFragment::class.java, null)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Confirming calls presenter.confirmAction; the negative button has no listener and only
     * closes the dialog.
     */
    private fun showClearDialog() {
        context?.let {
            AlertDialogBuilder(it).apply {
                setTitle(StringRes.clear_dialog_title).setMessage(StringRes.clear_dialog_message)
                setNegativeButton(StringRes.clear_dialog_negative, null)
                setPositiveButton(StringRes.clear_action) { _, _ ->
                    presenter.confirmAction()
                }.show()
            }
        }
    }

    private fun getNotificationCount(): Int {
        // Adapter rows minus the guide row: 4 rows with the flag true gives 3, and an empty
        // adapter with the flag true gives -1, which callers treat as empty.
        var count = mAdapter.notifications.size
        val show = Preferences.get(context, UserNotificationAdapter.GuideMessageKey.guideKey, true) as Boolean
        // the guide message takes one row while it is shown
        if (show) {
            count--
        }
        return count
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases here only for instances rebuilt from saved state, and onDestroyView releases
        // only when the flag is false, so both callbacks never release for the same instance.
        if (statusChanged) {
            presenter.release()
        }

        // If the list was showing at teardown, the guide flag is stored as false, so later counts
        // no longer subtract a guide row.
        if (mEmpty.visibility != View.VISIBLE) {
            Preferences.put(context, UserNotificationAdapter.GuideMessageKey.guideKey, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Instances restored from saved state call release() in onDestroy instead. An instance that
        // was saved but not recreated still releases, because the field is only read in onCreate.
        if (!statusChanged) {
            presenter.release()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val key = UserNotificationAdapter.GuideMessageKey.guideKey
        val show = Preferences.get(context, key, true) as Boolean
        // Stores the current guide flag for onCreate to restore and marks the next instance as
        // restored, so that instance releases in onDestroy.
        outState.putBoolean(key, show)
        outState.putBoolean(STATUS_CHANGED, true)
    }

    override fun onMeetingClicked(userNotification: UserNotification) {
        presenter.markAsRead(userNotification)
    }

    override fun onBinderClicked(userNotification: UserNotification) {
        presenter.performAction(null, userNotification)
    }
    override fun onTeamClicked(teamId: String, userNotification: UserNotification) {
        // getTeam is given the fragment's lifecycleScope; a null team shows the unavailable dialog
        // instead of the team profile.
        presenter.getTeam(userNotification, lifecycleScope)?.let { team ->
            startActivity(TeamProfileDetailsActivity.createIntent(activity, team, true))
        } ?: run {
            showErrorDialog(userNotification)
        }
    }

    override fun onRelationClicked(relation: UserRelation, userNotification: UserNotification) {
        // A relation the presenter cannot find is treated as unavailable; otherwise the binder
        // from findMeet opens by its boardId, and when there is none the user's profile opens.
        if (presenter.findRelation(relation.userId) == null) {
            showErrorDialog(userNotification)
            return
        }
        val meet = presenter.findMeet(relation)
        if (meet != null) {
            BinderManager.openBinder(meet.boardId, 0L, null)
        } else {
            startActivity(ProfileDetailsActivity.createIntent(activity, relation))
        }
    }

    private fun showErrorDialog(userNotification: UserNotification) {
        context?.let {
            AlertDialogBuilder(it).apply {
                setTitle(StringRes.unavailable_title).setMessage(StringRes.unavailable_message)
                // Not cancelable, so the only way out is the button, and that button dismisses the
                // notification through the presenter.
                setCancelable(false)
                setNegativeButton(StringRes.dialog_negative) { _, _ ->
                    presenter.dismiss(userNotification)
                }.show()
            }
        }
    }

    override fun onSignatureRequested(signature: Document2, userNotification: UserNotification) {
        presenter.performAction(signature, userNotification)
    }

    override fun onTodoClicked(todo: Task, userNotification: UserNotification) {
        presenter.performAction(todo, userNotification)
    }

    override fun onTransactionClicked(transaction: Transaction, userNotification: UserNotification) {
        presenter.performAction(transaction, userNotification)
    }

    override fun onRemoveNotification(userNotification: UserNotification) {
        // Removal goes straight to presenter.dismiss with no confirmation; showDismissDialog is
        // the path that asks first.
        presenter.dismiss(userNotification)
    }

    override fun setNotifications(userNotifications: List<UserNotification>) {
        // Each list change recomputes the empty state and whether the clear button is enabled.
        mAdapter.setNotifications(userNotifications)
        updateEmptyState()
    }

    override fun showUser(flow: Flow?) {
        BinderNavigator.openFlow(context, flow, false)
    }

    override fun appendNotifications(userNotifications: List<UserNotification>) {
        mAdapter.addNotifications(userNotifications)
        updateEmptyState()
    }

    override fun removeNotifications(userNotifications: List<UserNotification>) {
        mAdapter.removeNotifications(userNotifications)
        updateEmptyState()
    }

    override fun clearNotifications(userNotifications: List<UserNotification>) {
        // Only re-sorts the rows the adapter already holds, without recomputing the empty state.
        mAdapter.resort()
    }

    override fun showUnavailableDialog(userNotification: UserNotification) {
        showErrorDialog(userNotification)
    }

    override fun showDismissDialog(userNotification: UserNotification, isStarter: Boolean) {
        showDialog({ _, _ ->
            presenter.dismiss(userNotification)
        }, isStarter)
    }

    override fun openMeet(meet: UserBinder) {
        requireContext().openMelroVio(meet)
    }

    override fun showActionDialog(item: Item?, userNotification: UserNotification, isStarter: Boolean) {
        showDialog({ _, _ ->
            presenter.performAction(item, userNotification)
        }, isStarter)
    }

    override fun showConfirmDialog(isStarter: Boolean) {
        showDialog({ _, _ ->
            presenter.confirmAction()
        }, isStarter)
    }

    /**
     * Shared by the dismiss, action and confirm dialogs: isStarter picks the starter title and
     * message, the negative button just closes, and the positive button runs the caller's
     * listener.
     */
    private fun showDialog(listener: DialogInterface.OnClickListener, isStarter: Boolean) {
        val title =
            if (isStarter) AppContext.getString(StringRes.starter_dialog_title) else AppContext.getString(
                StringRes.dialog_title
        )
        val message =
            if (isStarter) AppContext.getString(StringRes.starter_dialog_message) else AppContext.getString(
                StringRes.dialog_message
        )

        val builder =
            context?.let { AlertDialogBuilder(it) }
        builder!!.setTitle(title)
            .setMessage(message)
            .setNegativeButton(StringRes.dialog_negative, null)
            .setPositiveButton(StringRes.dialog_positive, listener)
        builder.show()
    }

    private fun updateEmptyState() {
        // Example: one adapter row with the guide flag true counts 0, so only the empty layout
        // shows and clear is disabled; <= 0 also covers the -1 case.
        if (getNotificationCount() <= 0) {
            mRecyclerView.visibility = View.GONE
            mEmpty.visibility = View.VISIBLE
            actionButton?.isEnabled = false
        } else {
            mRecyclerView.visibility = View.VISIBLE
            mEmpty.visibility = View.GONE
            actionButton?.isEnabled = true
        }
    }
}

/*
 * Runs the workspace settings screen: a collapsing app bar with a cover or avatar, an archive
 * button, one button that either leaves or deletes, a notification-level radio group and an email
 * entry. The workspace data arrives as parcelled VOs in the arguments. bindWorkspace unwraps them
 * into a WorkspaceViewModel and takes the presenter from that view model. The presenter then
 * drives the screen through the MemberListView2 callbacks. User taps go back to the presenter or
 * open confirmation dialogs. Two view tags act as shared state: the archive button's R.id.archive
 * tag holds the archived flag, and the leave/delete button's plain tag selects which dialog its
 * click opens.
 */
package app.conversation.settings

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView

import app.model.BinderMember
import app.model.Room
import app.model.UserBinder
import app.model.User

import app.config.FeatureConfig
import app.R

import app.meet.SessionManager

import app.workspace.EditWorkspaceFragment
import app.workspace.WorkspaceViewModel

import app.conversation.ConversationMembers
import app.conversation.ConversationSettingsFragment
import app.conversation.MemberListView2

import app.core.AppContext
import core.BinderUtils

import color.ColorUtils2

import dialog.AlertDialogBuilder

import parcel.ParcelUtils

import mvp.MvpFragment

import app.util.BinderActionUtil
import app.util.BinderUtil
import app.util.Preferences

/**
 * Each presenter callback is handled by what it updates here. refreshView sets the leave/delete
 * button and the email entry. showLoading sets the notification group. showError sets the title,
 * description and cover. setActionState and clearSelection set the archive button. dismissDialog
 * closes the host activity. The callbacks near the end of the class have empty bodies.
 */
class WSSettingsFragment : MvpFragment<ConversationMembers>(), AppBarLayout.OnOffsetChangedListener, MemberListView2 {
    /**
     * This is resolved lazily on the first scroll callback, once resources are available. Its RGB
     * is reused with a changing alpha for both cover masks.
     */
    private val tintColor: Int by lazy {
        resources.getColor(R.color.ws_settings_cover_tint)
    }

    // Workspace attributes
    private lateinit var viewModel: WorkspaceViewModel
    /**
     * These views and those below are lateinit and are assigned in onViewCreated.
     * presenter.attachView is called only at the end of that method, so every view is set before
     * the presenter can call back.
     */
    private lateinit var titleView: TextView
    private lateinit var toolbarCoverView: MXCoverView
    private lateinit var toolbarAvatarView: MXCoverView

    // Summary view
    private lateinit var coverView: MXCoverView
    private lateinit var avatarView: MXCoverView
    private lateinit var descView: TextView

    // Cover views for alpha changes
    private lateinit var expandCoverMask: View
    /**
     * onOffsetChanged tints these masks. The expand mask darkens as the bar collapses, while the
     * collapse mask fades out and is shown only in the second half of the scroll.
     */
    private lateinit var collapseCoverMask: View
    private lateinit var collapseCoverGroup: View

    // Actions views
    private lateinit var archiveView: MaterialButton
    /**
     * refreshView gives this button the tag "action_leave" or "action_delete", and the click
     * handler branches on that tag.
     */
    private lateinit var deleteOrLeaveView: MaterialButton
    private lateinit var notificationGroupView: RadioGroup
    private lateinit var radioMentions: RadioButton
    private lateinit var emailView: View

    /**
     * This is set only through setListener and read only by onEmailClick; while it is null,
     * tapping the email entry does nothing.
     */
    private var listener: ConversationSettingsFragment.Listener? = null

    /**
     * The order matters here. bindWorkspace must run before the archive block because that block
     * reads viewModel, and attachView must come last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set the AppBar as support action bar
        val act = hostActivity as AppCompatActivity?
        act?.run {
            // The toolbar title is cleared and title display is disabled so that only the custom
            // titleView shows the workspace name.
            val toolbar = view.findViewById<Toolbar>(R.id.toolbar).also {
                it.title = null
            }
            setSupportActionBar(toolbar)
            supportActionBar?.let {
                it.setDisplayShowTitleEnabled(false)
                it.setDisplayHomeAsUpEnabled(false)
                // The edit menu is requested only when the host is an AppCompatActivity with a
                // support action bar.
                setHasOptionsMenu(true)
            }
        }

        // Bind the workspace
        bindWorkspace()

        // Setup toolbar
        view.findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(this)
        titleView = view.findViewById(R.id.ws_name)
        descView = view.findViewById(R.id.desc)
        toolbarCoverView = view.findViewById(R.id.cover)
        toolbarAvatarView = view.findViewById(R.id.avatar)

        // The back icon closes the whole host activity instead of popping a back stack.
        val backBtn = view.findViewById<AppCompatImageView>(R.id.back).also {
            it.setOnClickListener(this::onBackClick)
        }

        // Setup the summary views
        coverView = view.findViewById(R.id.summary_cover)
        avatarView = view.findViewById(R.id.summary_avatar)
        expandCoverMask = view.findViewById(R.id.expand_cover)
        collapseCoverMask = view.findViewById(R.id.collapse_cover)
        collapseCoverGroup = view.findViewById(R.id.collapse_group)


        // Setup action buttons
        archiveView = view.findViewById(R.id.archive)
        // This reads viewModel, so it depends on bindWorkspace having run above.
        archiveView.also {
            it.setOnClickListener(this@WSSettingsFragment::onArchiveClick)

            // Check if we should display archive button
            val hideArchive = SessionManager.getInstance().currentUser.isServiceAccount && (viewModel.getUserBinder()?.isInbox == true || viewModel.getUserBinder()?.isSr == true)
            // The button is hidden only for a service account whose user binder is an inbox or Sr.
            // For example, a service account with isInbox true gives hideArchive true, so the
            // button keeps its layout visibility and no state is applied. Otherwise isAutoArchive
            // is passed as the loading flag, so an auto-archived binder shows a disabled button.
            if (!hideArchive) {
                it.visibility = View.VISIBLE
                viewModel.getUserBinder()?.let { b -> setActionState(b.isArchive, b.isAutoArchive) }
            }
        }
        deleteOrLeaveView = view.findViewById<MaterialButton>(R.id.leave).also {
            it.setOnClickListener(this@WSSettingsFragment::onDeleteOrLeaveClick)
        }

        // Setup notification view
        notificationGroupView = view.findViewById<RadioGroup>(R.id.notification_group).also {
            radioMentions = view.findViewById(R.id.option_mentions)
            // This is the initial visibility only; showLoading recomputes it whenever the
            // presenter reports the notification level.
            it.visibility = if (FeatureConfig.isChatNotificationsSettingHidden()) View.GONE else View.VISIBLE
            // RadioGroup.check also fires this listener when the checked id changes. So when
            // showLoading checks a button, the level it just read is sent back through
            // setSortMode.
            it.setOnCheckedChangeListener { group, checkedId ->
                onNotificationChecked(group, checkedId)
            }
        }
        emailView = view.findViewById<View>(R.id.email).also {
            it.setOnClickListener(this::onEmailClick)
            // The initial visibility depends on the presenter's selection mode, and refreshView
            // later hides the entry if there is no subtitle.
            it.visibility = if (presenter?.isSelectionMode == true) View.VISIBLE else View.GONE
        }
        view.findViewById<View>(R.id.info_icon).setOnClickListener(this::onArchiveInfoClick)

        // Set listener
        presenter?.attachView(this)
    }

    private fun onBackClick(view: View) {
        requireActivity().finish()
    }

    /**
     * The notice appears on each click until clearSelection stores archive_tag as true. The
     * loading flag is the inverse of the stored archived tag. A tag of true calls
     * setLoading(false), and a tag of false or no tag yet calls setLoading(true).
     */
    private fun onArchiveClick(view: View) {
        // Check if user has already clicked the archive button before
        val hasClicked = Preferences.getBoolean(requireActivity(), "archive_tag")
        if (!hasClicked) {
            showArchiveAlert()
        }
        val isArchived = view.getTag(R.id.archive) as? Boolean
        presenter.setLoading(isArchived != true)
    }

    /**
     * Leaving is checked only for users who can manage the workspace. If such a user is involved
     * in the workspace, the failure alert replaces the leave confirmation. When there is no
     * binder, an empty Room is checked instead.
     */
    private fun onDeleteOrLeaveClick(view: View) {
        val tag = view.tag as String
        when (tag) {
            "action_delete" -> {
                showDeleteAlert()
            }
            "action_leave" -> {
                // Check if the user is involved
                if (viewModel.canManageWorkspace()) {
                    val ws = viewModel.getBinder() ?: Room()
                    val user = SessionManager.getInstance().currentUser
                    if (BinderActionUtil.isUserInvolved(ws, user.userId)) {
                        // User is involved
                        showLeaveFailedAlert()
                        return
                    }
                }
                showLeaveAlert()
            }
        }
    }

    /**
     * The radio ids map to the levels 0, 10 and 20. These are the same values showLoading reads
     * from memberCount when it picks which button to check.
     */
    private fun onNotificationChecked(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.option_all -> {
                presenter?.setSortMode(0)
            }
            R.id.option_mentions -> {
                presenter?.setSortMode(10)
            }
            R.id.option_none -> {
                presenter?.setSortMode(20)
            }
        }
    }

    private fun onEmailClick(view: View) {
        // A null subtitle is passed as an empty string.
        listener?.onLinkAction(presenter.subtitle ?: "")
    }

    private fun onArchiveInfoClick(view: View) {
        showArchiveQuestionAlert()
    }

    /** The workspace's name and description are edited from this screen's menu (EditWorkspaceFragment). */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.g2_menu_ws_settings, menu)
    }

    /**
     * Other menu items go to the default handling. The edit item opens EditWorkspaceFragment in a
     * stack activity with this fragment's own arguments bundle, so it receives the same parcelled
     * VOs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.ws_edit) return super.onOptionsItemSelected(item)
        ActivityNavigator.navigate(requireContext(), MXStackActivity::class.java,
            EditWorkspaceFragment::class.java, arguments)
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflated layout is not attached here (attachToRoot is false); the fragment framework
        // attaches the returned view.
        return inflater.inflate(R.layout.ws_settings_fragment, container, false).also {
            rootView = it
        }
    }

    private fun getBinderObject(): Room? {
        // The ?. chain makes the result null when there are no arguments or when unwrap yields
        // nothing.
        return ParcelUtils.unwrap<BinderObjectVO>(arguments?.getParcelable("BinderObjectVO"))?.toBinderObject()
    }

    private fun getUserBinder(): UserBinder? {
        // bindWorkspace calls this twice, once for the view model and once for the presenter.
        return ParcelUtils.unwrap<UserBinderVO>(arguments?.getParcelable("UserBinderVO"))?.toUserBinder()
    }

    /**
     * ViewModelProvider(this) scopes the view model to this fragment. However, the binder and user
     * binder are bound again every time the view is created.
     */
    private fun bindWorkspace() {
        // Create the view model
        val binder = getBinderObject()
        viewModel = ViewModelProvider(this).get(WorkspaceViewModel::class.java).also {
            it.bindBinder(binder)
            it.setUserBinder(getUserBinder())
        }
        presenter = viewModel.getRoleSettings()
        presenter?.bindUserBinder(getUserBinder())
    }

    /**
     * Leave takes priority over delete. canDelete also needs the capability state to allow
     * deletion, but a null capability state leaves it unchanged. For example, isRestricted false,
     * canSearch true and capState.canDelete() false hide the button entirely.
     */
    override fun refreshView() {
        Log.d(TAG, "updateLeaveView: ")

        // Whether to display the "leave" and "delete" button.
        val canLeave = presenter?.isRestricted ?: false
        val canDelete = presenter?.canSearch() ?: false
        var canDeleteWs = canDelete

        // check if capability is enabled
        val capState = AppContext.getInstance().capabilityState
        if (capState != null) {
            canDeleteWs = canDeleteWs && capState.canDelete()
        }

        Log.d(TAG, "updateLeaveView: canLeave=$canLeave, canDelete=$canDeleteWs")
        if (canLeave) {
            deleteOrLeaveView.run {
                visibility = View.VISIBLE
                tag = "action_leave"
                setText(R.string.Leave)
            }
        } else if (canDeleteWs) {
            deleteOrLeaveView.run {
                visibility = View.VISIBLE
                tag = "action_delete"
                setText(R.string.Delete)
            }
        } else {
            deleteOrLeaveView.visibility = View.GONE
        }
        // The email entry reads the workspace's email address; without one there is nothing to show.
        (emailView as TextView).text = presenter?.subtitle
        if (presenter?.subtitle.isNullOrEmpty()) emailView.visibility = View.GONE
    }

    /**
     * The archived flag is stored under the R.id.archive tag so that onArchiveClick can choose the
     * loading argument from it.
     */
    override fun setActionState(isArchived: Boolean, isLoading: Boolean) {
        Log.d(TAG, "updateArchiveButton: ")
        archiveView.run {
            setText(if (isArchived) R.string.Unarchive else R.string.Archive)
            isEnabled = !isLoading
            setTag(R.id.archive, isArchived)
        }
    }

    /**
     * When notifications are controlled, the group is shown only if canInvite is true; otherwise
     * the feature flag decides. A level other than 0, 10 or 20 leaves the current check unchanged.
     */
    override fun showLoading() {
        Log.d(TAG, "updateNotificationView: ")
        // Display or not
        if (presenter?.isNotificationControlled == true) {
            notificationGroupView.visibility = if (presenter?.canInvite() == true) View.VISIBLE else View.GONE
        } else {
            notificationGroupView.visibility = if (FeatureConfig.isChatNotificationsSettingHidden()) View.GONE else View.VISIBLE
        }

        // Check the item
        when (presenter?.memberCount) {
            0 -> {
                notificationGroupView.check(R.id.option_all)
            }
            10 -> {
                notificationGroupView.check(R.id.option_mentions)
                radioMentions.setText(getNotificationLabel(10))
            }
            20 -> {
                notificationGroupView.check(R.id.option_none)
            }
        }
    }

    /**
     * It is called here only with 10, which picks the guest or standard mentions-only label
     * depending on isGuest.
     */
    private fun getNotificationLabel(level: Int): Int {
        return when (level) {
            10 -> {
                if (presenter?.isGuest == true) R.string.Mentions_Only_Guest else R.string.Mentions_Only
            }
            20 -> {
                R.string.Notifications_Off
            }
            else -> {
                R.string.All_Activities
            }
        }
    }

    /**
     * A null presenter title shows an empty name. The description comes from the view model rather
     * than the presenter.
     */
    override fun showError() {
        Log.d(TAG, "updateAbstractView: ")
        // Get ws name
        val name = presenter?.title ?: ""

        titleView.text = name
        descView.text = viewModel.binderDescription

        refreshBasicInfo()
    }

    /**
     * verticalOffset goes from 0 (expanded) down to minus the scroll range (collapsed). With a
     * range of 400 and an offset of -100: scroll is 100, percent 0.25, expand alpha 63, and
     * collapse alpha is 2*300=600 clamped to 255, but the group stays invisible because 100 ≤ 200.
     * At an offset of -350: expand alpha 223, collapse alpha 100, and the group is visible.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        val scroll = Math.abs(verticalOffset)
        val range = appBarLayout!!.totalScrollRange
        val percent = 1.0f * scroll / range
        val alpha = (255 * percent).toInt()
        Log.d(TAG, "scroll=$percent, alpha=$alpha")

        val expandColor = Color.argb(alpha, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor))
        val collapseAlpha = (2 * (range - scroll)).coerceIn(0, 255)
        val collapseColor = Color.argb(collapseAlpha, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor))

        // Show the collapsed cover only past half of the scroll range
        if (scroll <= range / 2) {
            collapseCoverGroup.visibility = View.INVISIBLE
        } else {
            collapseCoverGroup.visibility = View.VISIBLE
            collapseCoverMask.run {
                setBackgroundColor(collapseColor)
            }
        }
        expandCoverMask.run {
            setBackgroundColor(expandColor)
        }
    }

    /**
     * trimIndent strips the raw string's surrounding blank lines and indentation, so the invite
     * sentence is appended directly to the first message. That sentence is added only when there
     * are pending invites and the user is not a service account.
     */
    private fun showArchiveAlert() {
        Log.d(TAG, "showArchiveAlert: ")
        var msg = getString(R.string.Web_App_version_required_to_archive)
        val pendingCount = AppContext.getInstance().session.userInfo.pendingCount
        if (pendingCount > 0 && !SessionManager.getInstance().currentUser.isServiceAccount) {
            msg += """
                ${getString(R.string.You_have_X_pending_invites_so_that, pendingCount)}
                """.trimIndent()
        }
        AlertDialogBuilder(requireActivity())
            .setTitle(R.string.Archive)
            .setMessage(msg)
            .setPositiveButton(R.string.OK) { dialog, which -> onArchiveAlertDismiss(dialog, which) }
            .show()
    }

    /**
     * This dialog is opened from the info icon and only has an OK button.
     */
    private fun showArchiveQuestionAlert() {
        Log.d(TAG, "showArchiveQuestionAlert: ")
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.ACBB_MOBILE_Settings_Archive_title)
            .setMessage(R.string.ACBB_MOBILE_Settings_Archive_description)
            .setPositiveButton(R.string.OK, this::onArchiveQuestionConfirm)
            .show()
    }

    private fun onArchiveAlertDismiss(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onArchiveQuestionConfirm(dialog: DialogInterface, which: Int) {
    }

    /**
     * The confirm label is coloured across its full length with the theme's colorError, falling
     * back to 0. Confirming calls presenter.showEmptyState.
     */
    private fun showDeleteAlert() {
        Log.d(TAG, "showDeleteAlert: ")
        // Colorize delete
        val spannableString = SpannableString(getString(R.string.Delete))
        spannableString.setSpan(ForegroundColorSpan(ColorUtils2.getColor(requireContext(), R.attr.colorError, 0)), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Delete_Workspace_title)
            .setMessage(R.string.Binder_has_been_archived)
            .setColoredPositiveButton(spannableString) { dialog, which -> onDeleteConfirmed(dialog, which) }
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    /**
     * A user-type binder gets the archived message instead of the leave message. Confirming calls
     * presenter.refresh.
     */
    private fun showLeaveAlert() {
        Log.d(TAG, "showLeaveAlert: ")
        // Colorize the label
        val spannableString = SpannableString(getString(R.string.Leave))
        spannableString.setSpan(ForegroundColorSpan(ColorUtils2.getColor(requireContext(), R.attr.colorError, 0)), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Leave_title)
            .setMessage(if (viewModel.getBinder()?.isUserType == true) R.string.Binder_has_been_archived else R.string.Leave_message)
            .setColoredPositiveButton(spannableString) { dialog, which -> onLeaveConfirmed(dialog, which) }
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    /**
     * This is shown instead of the leave confirmation when an involved user who can manage the
     * workspace taps leave.
     */
    private fun showLeaveFailedAlert() {
        Log.d(TAG, "showLeaveFailedAlert: ")
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.SORRY)
            .setMessage(R.string.LEAVE_FAILED_MSG)
            .setPositiveButton(R.string.OK, null)
            .show()
    }

    /**
     * Storing archive_tag stops onArchiveClick from showing the first-time notice again. The
     * button is then redrawn from the current user binder.
     */
    override fun clearSelection() {
        Log.d(TAG, "markAsArchivedSuccess: ")
        Preferences.putBoolean(requireActivity(), "archive_tag", true)
        viewModel.getUserBinder()?.let {
            setActionState(it.isArchive, it.isAutoArchive)
        }
    }

    private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
        presenter.showEmptyState()
    }

    private fun onLeaveConfirmed(dialog: DialogInterface, which: Int) {
        presenter.refresh()
    }

    /**
     * Returns without changes when there is no binder. Either the avatar pair or the cover pair is
     * shown, never both. The avatars are used when the binder has a cover, is an admin channel or
     * is read-only.
     */
    private fun refreshBasicInfo() {
        Log.d(TAG, "refreshBasicInfo: ")
        val binder: Room = viewModel.getBinder() ?: return
        if (binder.hasCover() || BinderUtil.isAdminChannel(binder) || BinderUtils.isReadOnly(binder)) {
            avatarView.run {
                visibility = View.VISIBLE
                CoverViewHelper.loadBinderCoverSimple(avatarView, binder)
            }
            toolbarAvatarView.run {
                visibility = View.VISIBLE
                CoverViewHelper.loadBinderCoverSimple(toolbarAvatarView, binder)
            }
            coverView.visibility = View.GONE
            toolbarCoverView.visibility = View.GONE
        } else {
            coverView.run {
                visibility = View.VISIBLE
                CoverViewHelper.loadBinderCoverSimple(coverView, binder)
            }
            toolbarCoverView.run {
                visibility = View.VISIBLE
                CoverViewHelper.loadBinderCoverSimple(toolbarCoverView, binder)
            }
            avatarView.visibility = View.GONE
            toolbarAvatarView.visibility = View.GONE
        }
    }

    /**
     * This closes the host activity, as the back icon does.
     */
    override fun dismissDialog() {
        requireActivity().finish()
    }

    /**
     * Setting null turns the email action off.
     */
    fun setListener(l: ConversationSettingsFragment.Listener?) {
        listener = l
    }

    // region Unused
    override fun showModel(binder: Room?) {

    }

    override fun showCoverView(view: View?) {

    }

    override fun showTitle(link: String) {

    }

    override fun showOwnerDelegate() {

    }

    override fun showConversation(room: UserBinder?, isJoin: Boolean) {

    }

    override fun showCount(count: Int) {

    }

    override fun showErrorDialog(resId: Int, listener: DialogInterface.OnClickListener?) {

    }

    override fun setBusy(busy: Boolean) {

    }


    override fun setReadonly(isReadOnly: Boolean) {

    }

    override fun hideLoading() {

    }

    override fun showEmpty() {

    }

    override fun showPresence(formattedText: List<out User>?) {

    }

    override fun showMembers(userList: List<BinderMember>?, recentlyUsedCount: Int) {

    }

    override fun showMembersWithSelection(userList: List<BinderMember>?, recentlyUsedCount: Int, selections: List<BinderMember>?, numberOfSelections: Int) {

    }
    // endregion

    companion object {
        /**
         * All Log.d calls in this class use this tag.
         */
        private const val TAG = "WSSettingsFragment"
    }
}

/*
 * Takes a meeting link Uri from the fragment arguments and turns it into the right next screen or
 * an error dialog. onCreate pulls the session code and host from the link, registers four LiveData
 * observers on JoinViewModel, and then either asks the user to confirm or goes straight to
 * checkAccessAndFetch. If the link passes the domain and account checks, the flow continues in
 * this order: fetchMeetingInfo, then handleMeetingInfo, then fetchMeeting. That last fetch leads
 * to onGetMeetingSuccess or onGetMeetingFailed, and roster and action results re-enter through the
 * observers. All of these callbacks read and write the shared fields meetId, domain, meetingUri,
 * meetingInfo and meetingBinder. Most end states finish the host activity, and some hand work to
 * TaskQueue first.
 */
package com.belrazo.mepwl.meet

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.meet.ResultCallback
import app.meet.SessionManager
import com.google.android.material.snackbar.Snackbar
import com.talmelor.summitven.R
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.waiting.WaitingRoomActivity
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity
import com.belrazo.util.Log
import app.config.AppServices
import core.LoginHelper
import dialog.AlertDialogBuilder
import app.join.JoinMeetingData
import app.join.JoinViewModel
import util.LoginUtils
import app.links.DialogUtils
import cf.FeatureUtils
import meetlink.LinkResolver
import app.common.PendingTask
import app.model.Account
import app.model.Group2
import app.model.SessionParticipant
import app.model.UserBinder
import app.user.UserProvider
import app.data.Resource
import app.data.Resource.Status
import status.WaitingStatus
import app.text.StringUtil
import theme.ThemeColors
import app.util.ActivityAction
import util.ActivityTracker
import app.util.BinderUtil
import app.util.TaskQueue
import app.util.ViewModelFactory

/**
 * Has no layout of its own, because onCreateView is not overridden; its whole UI is the loading
 * indicator, themed dialogs and the activities it starts.
 */
class HandleMeetingLinkFragment : Fragment() {

    /**
     * Scoped to this fragment through the shared ViewModelFactory and created on the first read of
     * value, which happens in observeLiveData during onCreate.
     */
    private val viewModel: Lazy<JoinViewModel> = lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance())[JoinViewModel::class.java]
    }

    /**
     * Comes from the arguments, or from saved state when the argument link held no session code;
     * it is handed on to PreJoinMeetingActivity, pending tasks and joins.
     */
    private var meetingUri: Uri? = null
    /**
     * The link's "sessioncode" query value; fetchMeeting and the waiting and roster paths are
     * skipped whenever it is null.
     */
    private var meetId: String? = null
    /**
     * The link's host; all FeatureUtils domain checks and every started screen take it as their
     * domain.
     */
    private var domain: String? = null
    /**
     * Set only in onGetMeetingSuccess; the roster handlers (joinMeetingWithoutRoster,
     * onWaitingPending, onApprove) do nothing until it is set.
     */
    private var meetingBinder: UserBinder? = null
    /**
     * Set by onMeetingInfoResult before handleMeetingInfo runs, and read later by the DialogUtils
     * private and password checks.
     */
    private var meetingInfo: Group2? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.v(TAG, "onAttach()")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "onCreate()")

        arguments?.let { args ->
            meetingUri = if (Build.VERSION.SDK_INT >= 33) {
                args.getParcelable(EXTRA_URI, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>(EXTRA_URI) as? Uri
            }
        }

        val uri = meetingUri
        uri?.let {
            // For example, a link with the query sessioncode=123456 gives meetId "123456", and the
            // link's host becomes domain; a link without that parameter leaves meetId null.
            meetId = it.getQueryParameter(EXTRA_SESS_CODE)
            domain = it.host
        }

        // Observers are attached before any branch below, including the invalid-link return, so
        // results from fetches started later in this method are delivered.
        observeLiveData()

        var showDialog = false
        // requireArguments throws IllegalStateException when no arguments were set, so the
        // fragment must be built through newInstance.
        val showLinkDetectedDialog = requireArguments().getBoolean(EXTRA_SHOW_LINK_DETECTED_DIALOG, false)
        // Saved state is read only when the argument link gave no session code. On a first
        // creation that case ends at the invalid-link dialog; after recreation the saved values
        // are restored and the confirmation dialog is skipped.
        if (StringUtil.isEmpty(meetId)) {
            if (savedInstanceState == null) {
                showInvalidLinkDialog()
                return
            }
            meetId = savedInstanceState.getString(EXTRA_MEET_ID)
            domain = savedInstanceState.getString(EXTRA_DOMAIN)
            meetingUri = if (Build.VERSION.SDK_INT >= 33) {
                savedInstanceState.getParcelable(EXTRA_URI, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelable<Parcelable>(EXTRA_URI) as? Uri
            }
        } else {
            // The "link detected" confirmation is shown only when a session code exists and the
            // caller asked for it.
            showDialog = showLinkDetectedDialog
        }
        if (showDialog) {
            showMeetingDetectedDialog(requireContext())
        } else {
            // With a null meetingUri neither the dialog nor the access check runs, and the
            // fragment stays idle.
            meetingUri?.let {
                checkAccessAndFetch(it, object : ResultCallback<Void?> {
                    override fun onSuccess(v: Void?) {
                        // The domain field is read when the callback fires, not when it was
                        // created.
                        viewModelOf(this@HandleMeetingLinkFragment).fetchMeetingInfo(this@HandleMeetingLinkFragment.domain)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        // On failure only the indicator is hidden; whatever dialog the access flow
                        // showed decides whether the activity closes.
                        hideProgressFor(this@HandleMeetingLinkFragment)
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.v(TAG, "onDestroy()")
    }

    override fun onDetach() {
        super.onDetach()
        Log.v(TAG, "onDetach()")
    }

    /**
     * Uses the same keys onCreate reads back when the argument link held no session code.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_MEET_ID, meetId)
        outState.putString(EXTRA_DOMAIN, domain)
        outState.putParcelable(EXTRA_URI, meetingUri)
    }

    private fun showProgress() {
        // Every REQUESTING state calls this; requireContext throws if the fragment is already
        // detached.
        ProgressHelper.showLoading(requireContext(), false)
    }

    private fun hideProgress() {
        ProgressHelper.hideLoading()
    }

    /**
     * Each dialog wraps the context with the dialog theme from ThemeColors and is not cancelable,
     * so the only way out is its button, which finishes the host activity.
     */
    private fun showInvalidLinkDialog() {
        val themeResId = ThemeColors.getInstance().getDialogTheme(requireContext())
        val context: Context = ContextThemeWrapper(requireContext(), themeResId)
        val builder = AlertDialogBuilder(context)
        builder.setTitle(R.string.Invalid_Link)
            .setMessage(R.string.We_could_not_recognize_this_link)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss) { _, _ -> finishActivity() }
        builder.show()
    }

    /**
     * Takes the context as a parameter because onCreate passes requireContext() directly.
     */
    private fun showMeetingDetectedDialog(context: Context) {
        val themeResId = ThemeColors.getInstance().getDialogTheme(context)
        val ctx: Context = ContextThemeWrapper(context, themeResId)
        val builder = AlertDialogBuilder(ctx)
        // Join runs the same access check as onCreate; Dismiss finishes the activity without
        // fetching anything.
        builder.setTitle(R.string.Meeting_Link_Detected)
            .setMessage(R.string.Do_you_want_to_use_this_link_to_join_the_meeting)
            .setPositiveButton(R.string.Join) { _, _ ->
                meetingUri?.let { uri ->
                    checkAccessAndFetch(uri, object : ResultCallback<Void?> {
                        override fun onSuccess(v: Void?) {
                            viewModelOf(this@HandleMeetingLinkFragment).fetchMeetingInfo(domain)
                        }

                        override fun onError(errorCode: Int, message: String?) {}
                    })
                }
            }
            .setCancelable(false)
            .setNegativeButton(R.string.Dismiss) { _, _ -> finishActivity() }
        builder.show()
    }

    private fun showInvalidMeetingDialog() {
        val themeResId = ThemeColors.getInstance().getDialogTheme(requireContext())
        val context: Context = ContextThemeWrapper(requireContext(), themeResId)
        val builder = AlertDialogBuilder(context)
        builder.setMessage(R.string.This_meeting_link_is_invalid)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss) { _, _ -> finishActivity() }
        builder.show()
    }

    private fun showMeetingNotExistDialog() {
        val themeResId = ThemeColors.getInstance().getDialogTheme(requireContext())
        val context: Context = ContextThemeWrapper(requireContext(), themeResId)
        // Shows the meeting-does-not-exist title and message with one Dismiss button that finishes
        // the activity; the remaining arguments are passed as 0, null and false.
        AndroidUtils.showDialog(
            context,
            R.string.Meeting_Doesnt_Exist, R.string.This_meeting_was_likely_canceled_by_the_host,
            R.string.Dismiss, { _, _ -> finishActivity() },
            0, null, false
        )
    }

    private fun showNoInternetDialog() {
        val themeResId = ThemeColors.getInstance().getDialogTheme(requireContext())
        val context: Context = ContextThemeWrapper(requireContext(), themeResId)
        val builder = AlertDialogBuilder(context)
        builder.setTitle(R.string.No_Internet_Connection)
            .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
            .setCancelable(false)
            .setPositiveButton(R.string.OK) { _, _ -> finishActivity() }
        builder.show()
    }

    private fun showContactHostDialog() {
        val themeResId = ThemeColors.getInstance().getDialogTheme(requireContext())
        val context: Context = ContextThemeWrapper(requireContext(), themeResId)
        val builder = AlertDialogBuilder(context)
        builder.setTitle(R.string.Unable_to_Join)
            .setMessage(R.string.Please_contact_the_host_abd_request_an_invitation_to_join)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss) { _, _ -> finishActivity() }
        builder.show()
    }

    private fun showLoginRequiredDialog() {
        val themeResId = ThemeColors.getInstance().getDialogTheme(requireContext())
        val context: Context = ContextThemeWrapper(requireContext(), themeResId)
        val builder = AlertDialogBuilder(context)
        builder.setTitle(R.string.Unable_to_Join)
            .setMessage(R.string.Please_login_to_join_this_meeting)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss) { _, _ -> finishActivity() }
        builder.show()
    }

    private fun showPageNotFoundDialog() {
        val themeResId = ThemeColors.getInstance().getDialogTheme(requireContext())
        val context: Context = ContextThemeWrapper(requireContext(), themeResId)
        val builder = AlertDialogBuilder(context)
        // The text goes in as a resolved sub-message string rather than through setMessage, so
        // this dialog has a title plus sub-message.
        builder.setTitle(R.string.This_page_doesnt_exist)
            .setSubMessage(resources.getString(R.string.Check_that_you_have_the_correct_web_address_and_try_again))
            .setCancelable(false)
            .setPositiveButton(R.string.OK) { _, _ -> finishActivity() }
        builder.show()
    }

    /**
     * Builds the PendingTask passed into the post-login flows (retry, confirm, and the deferred
     * main-screen start). It prefers a task in the host activity's intent under "pending_task";
     * otherwise it creates one with code 200, the link Uri, and showMeetingDetails from the
     * arguments, defaulting to true. The link-detected flag is always overwritten from the
     * arguments.
     */
    private fun getPendingTask(): PendingTask {
        @Suppress("DEPRECATION")
        var pendingTask = if (Build.VERSION.SDK_INT >= 33) {
            requireActivity().intent.getParcelableExtra(EXTRA_PENDING_TASK, PendingTask::class.java)
        } else {
            requireActivity().intent.getParcelableExtra<Parcelable>(EXTRA_PENDING_TASK) as? PendingTask
        }
        if (pendingTask == null) {
            pendingTask = PendingTask(200, meetingUri)
            pendingTask.setShowMeetingDetails(requireArguments().getBoolean(EXTRA_SHOW_MEETING_DETAILS, true))
        }
        pendingTask.setShowLinkDetectedDialog(requireArguments().getBoolean(EXTRA_SHOW_LINK_DETECTED_DIALOG, false))
        return pendingTask
    }

    /**
     * Receives the LinkResolver result for checkAccessAndFetch. checkIfLoggedIn holds
     * FeatureUtils.isMeetEnabled() as read when the check started, and callback is what resumes
     * the fetch of meeting info.
     */
    private class DomainQueryCallback(
        private val checkIfLoggedIn: Boolean,
        private val fragment: HandleMeetingLinkFragment,
        private val callback: ResultCallback<Void?>
    ) : ResultCallback<Group2?> {

        /**
         * Receives LoginHelper.verify's outcome for the stored account that matches the link
         * domain.
         */
        private class AccountSelectionCallback(
            private val fragment: HandleMeetingLinkFragment,
            private val account: Account,
            private val info: Group2?,
            private val callback: ResultCallback<Void?>
        ) : LoginHelper.Callback {

            /**
             * Receives the result of AccountManager.verifyAccount; toast is the snackbar from
             * createSnackbar and may be null.
             */
            private class AccountUpdateCallback(
                private val fragment: HandleMeetingLinkFragment,
                private val toast: Snackbar?,
                private val account: Account,
                private val info: Group2?,
                private val callback: ResultCallback<Void?>
            ) : ResultCallback<Void?> {

                /**
                 * Runs after this activity has finished: it opens the main screen, then queues
                 * DeferredJoinTask so the pending task is handled in a later run of the queue.
                 */
                private class DeferredStartTask(private val task: PendingTask) : ActivityAction() {
                    override fun run(activity: Activity) {
                        LoginHelper.openMainScreen(activity, false, true)
                        TaskQueue.getInstance().enqueue(DeferredJoinTask(task))
                    }
                }

                /**
                 * Hands the saved PendingTask to LoginUtils on whatever activity the queue
                 * supplies.
                 */
                private class DeferredJoinTask(private val task: PendingTask) : ActivityAction() {
                    override fun run(activity: Activity) {
                        LoginUtils.handlePendingTask(activity, task)
                    }
                }

                /**
                 * The pending task is built before finishing, because getPendingTask reads the
                 * activity intent and arguments; then the activity is finished and the main-screen
                 * start is queued.
                 */
                override fun onSuccess(v: Void?) {
                    hideProgressFor(fragment)
                    val task = pendingTaskOf(fragment)
                    finishFor(fragment)
                    TaskQueue.getInstance().enqueue(DeferredStartTask(task))
                }

                /**
                 * Code 408 opens LoginHelper's retry dialog and code 2085 its confirm dialog; both
                 * finish the activity from their callback. Any other code falls through to
                 * callback.onSuccess, so the meeting info is still fetched as if verification were
                 * skipped.
                 */
                override fun onError(errorCode: Int, message: String?) {
                    hideProgressFor(fragment)
                    toast?.apply {
                        // Dismissed only when visible; a null snackbar is skipped.
                        if (isShown) dismiss()
                    }
                    when (errorCode) {
                        408 -> {
                            val retryTask = pendingTaskOf(fragment)
                            LoginHelper.showRetryDialog(
                                fragment.requireActivity(),
                                account,
                                if (info == null) null else info.orgDomain,
                                retryTask
                            ) { _ -> finishFor(fragment) }
                        }

                        2085 -> {
                            val confirmTask = pendingTaskOf(fragment)
                            LoginHelper.showConfirmDialog(
                                fragment.requireActivity(),
                                account,
                                if (info == null) null else info.orgDomain,
                                confirmTask
                            ) { _ -> finishFor(fragment) }
                        }

                        else -> callback.onSuccess(null)
                    }
                }
            }

            override fun onAccountSelected(account: Account) {
                // The snackbar is created on the activity ActivityTracker reports as current,
                // which need not be this fragment's activity.
                val activity = ActivityTracker.getInstance().getCurrentActivity()
                hideProgressFor(fragment)
                val toast = AccountManager.getInstance().createSnackbar(activity)
                AccountManager.getInstance().verifyAccount(
                    account, false,
                    AccountUpdateCallback(fragment, toast, account, info, callback)
                )
            }

            /**
             * Cancelling continues the normal flow, so the meeting info is still fetched.
             */
            override fun onCancel() {
                hideProgressFor(fragment)
                callback.onSuccess(null)
            }
        }

        /**
         * Verification is skipped, and the fetch continues, when the meet check is off, nobody is
         * logged in, or the domain is private. Otherwise: with a stored account for the domain,
         * LoginHelper.verify runs and its callbacks hide the progress; with none, the user goes to
         * PreJoinMeetingActivity and this activity finishes.
         */
        override fun onSuccess(info: Group2?) {
            if (!checkIfLoggedIn || !AppServices.isLoggedIn() || FeatureUtils.isPrivateDomain(fragment.domain)) {
                callback.onSuccess(null)
                return
            }
            val account = AccountManager.getInstance().getAccount(fragment.domain)
            Log.d(TAG, "Query domain[${fragment.domain}], account=$account")
            if (account != null) {
                LoginHelper.verify(fragment.requireContext(), account, AccountSelectionCallback(fragment, account, info, callback))
                return
            }
            hideProgressFor(fragment)
            PreJoinMeetingActivity.start(fragment.requireContext(), fragment.domain, fragment.meetingUri)
            finishFor(fragment)
        }

        /**
         * Any resolve failure shows "page doesn't exist", whose OK button finishes the activity.
         */
        override fun onError(errorCode: Int, message: String?) {
            hideProgressFor(fragment)
            showPageNotFoundFor(fragment)
        }
    }

    /**
     * Checks the link's domain, then resolves the link before the meeting info is fetched.
     */
    private fun checkAccessAndFetch(uri: Uri, callback: ResultCallback<Void?>) {
        // The branch order decides the outcome. A logged-in user on a private domain skips
        // resolving and progress entirely. With meet enabled, a domain FeatureUtils does not allow
        // stops at "page doesn't exist". Everything else is resolved. Example: a logged-out user
        // with meet enabled on an allowed domain resolves, DomainQueryCallback sees no login and
        // calls onSuccess, and meeting info is fetched.
        val checkIfLoggedIn = FeatureUtils.isMeetEnabled()
        if (AppServices.isLoggedIn() && FeatureUtils.isPrivateDomain(domain)) {
            callback.onSuccess(null)
        } else if (checkIfLoggedIn && !FeatureUtils.isDomainAllowed(requireContext(), domain)) {
            showPageNotFoundDialog()
        } else {
            showProgress()
            LinkResolver.resolve(uri, DomainQueryCallback(checkIfLoggedIn, this, callback))
        }
    }

    /**
     * The fragment is the lifecycle owner, so each observer is removed on destroy; each one
     * forwards to a companion handler that takes the fragment explicitly.
     */
    private fun observeLiveData() {
        viewModel
            .value
            .meetingInfoState
            .observe(this) { resource -> onMeetingInfoResult(this, resource) }
        viewModel
            .value
            .meetingBinderState
            .observe(this) { resource -> onMeetingBinderResult(this, resource) }
        viewModel
            .value
            .meetingActionState
            .observe(this) { resource -> onMeetingActionResult(this, resource) }
        viewModel
            .value
            .rosterState
            .observe(this) { resource -> onRosterResult(this, resource) }
    }

    private fun handleMeetingInfo(meetingInfo: Group2) {
        // Despite the name, this holds FeatureUtils.isMeetEnabled(), not the login state.
        val isLoggedIn = FeatureUtils.isMeetEnabled()
        // With meet disabled, only private domains go on.
        if (!isLoggedIn && !FeatureUtils.isPrivateDomain(domain)) {
            showInvalidLinkDialog()
            return
        }
        // For private-meet links, a logged-in user fetches the meeting unless meet is enabled and
        // the domain is not private, which shows login required; a logged-out user goes to
        // PreJoinMeetingActivity.
        if (meetingInfo.isPrivateMeetEnabled) {
            if (AppServices.isLoggedIn()) {
                if (isLoggedIn) {
                    if (!FeatureUtils.isPrivateDomain(domain)) {
                        showLoginRequiredDialog()
                    } else {
                        meetId?.let { viewModel.value.fetchMeeting(it) }
                    }
                } else {
                    meetId?.let { viewModel.value.fetchMeeting(it) }
                }
            } else {
                PreJoinMeetingActivity.start(requireContext(), domain, meetingUri)
                finishActivity()
            }
        } else if (FeatureUtils.isPrivateDomain(domain)) {
            meetId?.let { viewModel.value.fetchMeeting(it) }
        } else if (AppServices.isLoggedIn()) {
            finishActivity()
        } else {
            if (isLoggedIn) AppServices.setDomain(domain, UserProvider.getInstance())
            meetId?.let { viewModel.value.fetchMeeting(it) }
        }
    }

    /**
     * Queued by joinMeetingBinder and run after the activity is finished, yet it still reads the
     * fragment's arguments, domain and meetingUri, so those fields must not be cleared.
     */
    private class HandleMeetingBinderTask(
        private val binder: UserBinder,
        private val fragment: HandleMeetingLinkFragment
    ) :
        ActivityAction() {
        override fun run(activity: Activity) {
            // hasNoStartTime is passed as canJoinBinderMeet's second argument; the third is fixed
            // to true.
            val canStart = BinderUtil.hasNoStartTime(binder)
            val canJoinNow = BinderUtil.canJoinBinderMeet(binder, canStart, true)
            val args = fragment.arguments
            // Defaults to false here, while getPendingTask defaults the same key to true.
            val showMeetingDetails = args != null && args.getBoolean(EXTRA_SHOW_MEETING_DETAILS, false)
            Log.d(TAG, "handleMeetingBinder() canJoinMeeting=$canJoinNow, showMeetingDetails=$showMeetingDetails")
            // A meeting that cannot be joined now, or a request for details, opens
            // MeetInfoActivity; otherwise LoginUtils joins directly with the link domain and Uri.
            if (!canJoinNow || showMeetingDetails) {
                MeetInfoActivity.start(activity, binder, null, getDomain(fragment))
            } else {
                LoginUtils.joinMeeting(activity, getDomain(fragment), getMeetingUri(fragment), binder)
            }
        }
    }

    /**
     * The binder is stored first so the roster handlers can use it. The first matching case wins:
     * invited joins, even for a private or password meeting; private goes to contact-host or
     * pre-join; password goes to pre-join with the binder; waiting room asks to wait on the
     * board's objectId; otherwise it joins.
     */
    private fun onGetMeetingSuccess(binder: UserBinder) {
        meetingBinder = binder
        val isInvited = DialogUtils.isInvited(binder)
        val isPrivate = DialogUtils.isPrivateMeeting(meetingInfo, binder)
        val isPassword = DialogUtils.isPasswordMeeting(meetingInfo, binder)
        val isWaitingRoom = binder.isWaitingRoomEnabled
        Log.d(TAG, "onGetMeetingSuccess(), isInvited=$isInvited, isPrivateMeeting=$isPrivate, isPasswordMeeting=$isPassword, isWaitingRoomEnabled=$isWaitingRoom")
        if (isInvited) {
            joinMeetingBinder(binder)
        } else if (isPrivate) {
            if (AppServices.isLoggedIn()) {
                showContactHostDialog()
            } else {
                PreJoinMeetingActivity.start(requireContext(), domain, meetingUri)
                finishActivity()
            }
        } else if (isPassword) {
            PreJoinMeetingActivity.startJoin(requireContext(), domain, null, binder, true, false)
            finishActivity()
        } else if (isWaitingRoom) {
            viewModel.value.requestWaiting(binder.board.objectId)
        } else {
            joinMeetingBinder(binder)
        }
    }

    /**
     * The codes are matched exactly. 2083 follows the private-meeting path. 60030 goes to the
     * password join with the link Uri instead of a binder. 3000 shows no internet. 60040 has a
     * logged-in user join waiting as the current user and sends anyone else to pre-join with the
     * last flag set. Any other code shows "meeting doesn't exist".
     */
    private fun onGetMeetingFailed(errorCode: Int) {
        when (errorCode) {
            2083 -> {
                Log.i(TAG, "onGetMeetingFailed() private meeting")
                if (AppServices.isLoggedIn()) {
                    showContactHostDialog()
                } else {
                    PreJoinMeetingActivity.start(requireContext(), domain, meetingUri)
                    finishActivity()
                }
            }
            60030 -> {
                Log.i(TAG, "onGetMeetingFailed() password meeting")
                PreJoinMeetingActivity.startJoin(requireContext(), domain, meetingUri, null, true, false)
                finishActivity()
            }
            3000 -> showNoInternetDialog()
            60040 -> {
                Log.i(TAG, "onGetMeetingFailed() waiting list is enabled")
                if (AppServices.isLoggedIn()) {
                    val userName = SessionManager.getInstance().getCurrentUser().userName
                    val userId = SessionManager.getInstance().getCurrentUser().userId
                    // Skipped when meetId is null, which leaves the activity open with no dialog.
                    meetId?.let { viewModel.value.joinWaiting(it, userName, userId, null) }
                } else {
                    PreJoinMeetingActivity.startJoin(requireContext(), domain, meetingUri, null, false, true)
                    finishActivity()
                }
            }
            else -> showMeetingNotExistDialog()
        }
    }

    /**
     * The action is queued before the activity finishes; TaskQueue supplies the activity it runs
     * on.
     */
    private fun joinMeetingBinder(binder: UserBinder) {
        TaskQueue.getInstance().enqueue(HandleMeetingBinderTask(binder, this))
        finishActivity()
    }

    private fun finishActivity() {
        activity?.finish()
    }

    /**
     * Lets the companion helper viewModelOf reach the lazy view model.
     */
    private fun getViewModel(): JoinViewModel {
        return viewModel.value
    }

    // Used when the user has no roster entry yet or the roster request failed.
    private fun joinMeetingWithoutRoster() {
        // A logged-in user joins by binderId as the current session user; anyone else goes to
        // pre-join with the binder and the last flag set. Nothing happens while meetingBinder is
        // still null.
        val binder = meetingBinder
        if (binder != null) {
            if (AppServices.isLoggedIn()) {
                val userName = SessionManager.getInstance().getCurrentUser().userName
                val userId = SessionManager.getInstance().getCurrentUser().userId
                viewModel.value.joinBinder(binder.binderId, userName, userId)
            } else {
                PreJoinMeetingActivity.startJoin(requireContext(), domain, null, binder, false, true)
                finishActivity()
            }
        }
    }

    /**
     * A logged-in user needs both meetingBinder and meetId to build JoinMeetingData for
     * WaitingRoomActivity; a logged-out user needs only the binder for pre-join. If a needed value
     * is null, the activity stays open.
     */
    private fun onWaitingPending() {
        if (AppServices.isLoggedIn()) {
            val userName = SessionManager.getInstance().getCurrentUser().userName
            val userId = SessionManager.getInstance().getCurrentUser().userId
            val binder = meetingBinder
            val id = meetId
            if (binder != null && id != null) {
                val data = JoinMeetingData(id)
                data.setUserName(userName)
                data.setUserId(userId)
                WaitingRoomActivity.start(requireContext(), data, binder)
                finishActivity()
            }
        } else {
            val binder = meetingBinder
            if (binder != null) {
                PreJoinMeetingActivity.startJoin(requireContext(), domain, null, binder, false, true)
                finishActivity()
            }
        }
    }

    /**
     * An approved roster entry is treated like an invited user and joins through the queued task.
     */
    private fun onApprove() {
        val binder = meetingBinder
        if (binder != null) {
            joinMeetingBinder(binder)
        }
    }

    companion object {
        /**
         * The literal keys equal EXTRA_URI, EXTRA_SHOW_LINK_DETECTED_DIALOG and
         * EXTRA_SHOW_MEETING_DETAILS, so a rename must change both places.
         */
        fun newInstance(uri: Uri, showDetectedDialog: Boolean, showMeetingDetails: Boolean): Fragment {
            val fragment = HandleMeetingLinkFragment()
            val args = Bundle()
            args.putParcelable("arg_uri", uri)
            args.putBoolean("show_meeting_link_detected_dialog", showDetectedDialog)
            args.putBoolean("show_meeting_details", showMeetingDetails)
            fragment.arguments = args
            return fragment
        }

        private const val TAG = "HandleMeetingLinkFragment"

        /**
         * EXTRA_MEET_ID and EXTRA_DOMAIN appear only in the saved state; EXTRA_URI is shared by
         * the arguments and the saved state.
         */
        private const val EXTRA_MEET_ID = "arg_meet_id"
        private const val EXTRA_DOMAIN = "arg_domain"
        private const val EXTRA_URI = "arg_uri"
        /**
         * Names the link query parameter, not a bundle key.
         */
        private const val EXTRA_SESS_CODE = "sessioncode"
        /**
         * Read from the host activity's intent, not from the fragment arguments.
         */
        private const val EXTRA_PENDING_TASK = "pending_task"

        private const val EXTRA_SHOW_LINK_DETECTED_DIALOG = "show_meeting_link_detected_dialog"
        private const val EXTRA_SHOW_MEETING_DETAILS = "show_meeting_details"

        /**
         * Forwarding helpers used by the nested callbacks, the queued tasks and the observer
         * handlers.
         */
        private fun finishFor(fragment: HandleMeetingLinkFragment) {
            fragment.finishActivity()
        }

        private fun getDomain(fragment: HandleMeetingLinkFragment): String? {
            return fragment.domain
        }

        private fun viewModelOf(fragment: HandleMeetingLinkFragment): JoinViewModel {
            return fragment.getViewModel()
        }

        private fun getMeetingUri(fragment: HandleMeetingLinkFragment): Uri? {
            return fragment.meetingUri
        }

        private fun pendingTaskOf(fragment: HandleMeetingLinkFragment): PendingTask {
            return fragment.getPendingTask()
        }

        private fun hideProgressFor(fragment: HandleMeetingLinkFragment) {
            fragment.hideProgress()
        }

        private fun showPageNotFoundFor(fragment: HandleMeetingLinkFragment) {
            fragment.showPageNotFoundDialog()
        }

        /**
         * COMPLETED looks up the current user's entry in the roster. No entry joins without a
         * roster; blocked shows the blocked dialog and finishes; pending goes to waiting; approved
         * joins. Any other status only hides the progress, and FAILED joins without a roster.
         */
        private fun onRosterResult(fragment: HandleMeetingLinkFragment, resource: Resource<List<SessionParticipant>>?) {
            when (resource?.status) {
                Status.REQUESTING -> fragment.showProgress()
                Status.COMPLETED -> {
                    fragment.hideProgress()
                    val roster: SessionParticipant? = DialogUtils.findMyRoster(resource.data)
                    Log.d(TAG, "myRoster=$roster, waitingStatus=${roster?.waitingUserStatus}")
                    if (roster == null) {
                        fragment.joinMeetingWithoutRoster()
                    } else if (roster.waitingUserStatus == WaitingStatus.blocked) {
                        DialogUtils.showBlockedDialog(fragment.requireContext()) { _, _ -> fragment.finishActivity() }
                    } else if (roster.waitingUserStatus == WaitingStatus.pending) {
                        fragment.onWaitingPending()
                    } else if (roster.waitingUserStatus == WaitingStatus.approved) {
                        fragment.onApprove()
                    }
                }
                Status.FAILED -> {
                    fragment.hideProgress()
                    fragment.joinMeetingWithoutRoster()
                }
                else -> fragment.hideProgress()
            }
        }

        /**
         * The info is stored before handleMeetingInfo runs, so the later DialogUtils checks in
         * onGetMeetingSuccess can use it; a failure shows the invalid-link dialog.
         */
        private fun onMeetingInfoResult(fragment: HandleMeetingLinkFragment, resource: Resource<Group2>?) {
            when (resource?.status) {
                Status.REQUESTING -> fragment.showProgress()
                Status.COMPLETED -> {
                    fragment.meetingInfo = resource.data
                    fragment.handleMeetingInfo(resource.data)
                }
                Status.FAILED -> {
                    fragment.hideProgress()
                    fragment.showInvalidLinkDialog()
                }
                else -> fragment.hideProgress()
            }
        }

        /**
         * On failure, the resource's code picks the branch in onGetMeetingFailed.
         */
        private fun onMeetingBinderResult(fragment: HandleMeetingLinkFragment, resource: Resource<UserBinder>?) {
            when (resource?.status) {
                Status.REQUESTING -> fragment.showProgress()
                Status.COMPLETED -> {
                    fragment.hideProgress()
                    fragment.onGetMeetingSuccess(resource.data)
                }
                Status.FAILED -> {
                    fragment.hideProgress()
                    fragment.onGetMeetingFailed(resource.code)
                }
                else -> fragment.hideProgress()
            }
        }

        /**
         * A completed action refetches the meeting by meetId, so onGetMeetingSuccess runs again
         * with fresh binder data; a failure shows the invalid-meeting dialog.
         */
        private fun onMeetingActionResult(fragment: HandleMeetingLinkFragment, resource: Resource<Void>?) {
            when (resource?.status) {
                Status.REQUESTING -> fragment.showProgress()
                Status.COMPLETED -> fragment.meetId?.let { viewModelOf(fragment).fetchMeeting(it) }
                Status.FAILED -> {
                    fragment.hideProgress()
                    fragment.showInvalidMeetingDialog()
                }
                else -> fragment.hideProgress()
            }
        }
    }
}

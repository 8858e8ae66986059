/*
 * Keeps a guest in a meeting waiting room, polling their waiting status until they are approved,
 * blocked or refused. onStart sends the first status request, and each waitState result either
 * posts the next poll 2000 ms later on the main-thread handler or ends the polling. On approval,
 * JoinHelper.tryJoin is tried first and viewModel.joinMeeting is the fallback; a completed
 * requestState starts the call and finishes the activity. The blockedShown and joined flags are
 * shared by the observers and onDestroyView so that no leave is sent once the guest is blocked or
 * joined.
 */
package app.waitingroom

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import app.config.R
import app.core.AppContext
import app.join.JoinMeetingData
import app.join.JoinViewModel
import app.links.DialogUtils
import app.model.SessionParticipant
import app.model.UserBinder
import app.data.Resource
import status.WaitingStatus
import app.util.JoinHelper
import app.util.ViewModelFactory
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 等待審核
 */
class WaitingRoomFragment : BaseFragment() {

    /**
     * Read from the "meet" argument in onCreate; while it is null, polling and leaving do nothing.
     */
    private var meeting: UserBinder? = null
    /**
     * Read from the "join_meeting_data" argument; supplies the session key, passcode, name and
     * email used for polling and joining.
     */
    private var joinData: JoinMeetingData? = null

    /**
     * Scoped to this fragment and created on first use, so the observers and onDestroyView read
     * the same LiveData state.
     */
    private val viewModel: JoinViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance())[JoinViewModel::class.java]
    }

    /**
     * Set before the blocked dialog appears so that onDestroyView skips its automatic leave.
     */
    private var blockedShown = false
    /**
     * Set after either join path succeeds; it also suppresses the leave in onDestroyView.
     */
    private var joined = false

    /**
     * Used only to post delayed polls; onStop clears it, so no poll fires while the fragment is
     * stopped.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val pollRunnable = Runnable { pollWaitStatus() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_waiting_room, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, both fields stay null. API 33 and later use the typed getter, and
        // older versions use a safe cast, which yields null on a wrong type.
        arguments?.let { bundle ->
            meeting = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("meet", UserBinder::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable("meet") as? UserBinder
            }
            joinData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("join_meeting_data", JoinMeetingData::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable("join_meeting_data") as? JoinMeetingData
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 若未退出會議，在銷毀頁面時發起 leave
        val state = viewModel.leaveState.value
        // Leave is sent here only when none was requested or the last one failed, and never after
        // the blocked dialog has been shown, after joining, or during a configuration change.
        if ((state == null || state.status == Resource.Status.FAILED) && !blockedShown && !joined &&
            activity?.isChangingConfigurations != true
        ) {
            // The leave is keyed by the inner binder's objectId, as in onLeaveConfirmed.
            meeting?.let { viewModel.leaveMeeting(it.innerBinder.objectId) }
        }
    }

    override fun onStart() {
        super.onStart()
        // 開始輪詢
        pollRunnable.run()
    }

    override fun onStop() {
        super.onStop()
        // A null token removes every pending callback, including a queued pollRunnable.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackClicked(it) }
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = meeting?.name
        // The meeting name is set but kept hidden.
        tvTitle.visibility = View.GONE
        view.findViewById<Button>(R.id.btn_leave).setOnClickListener { onLeaveClicked(it) }
        observeViewModel()
    }

    private fun observeViewModel() {
        // A failed leave also finishes the host activity, so the user is never left on this screen
        // after confirming.
        viewModel.leaveState.observe(viewLifecycleOwner) { state ->
            when (state.status) {
                Resource.Status.REQUESTING -> showProgress()
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    currentActivity()?.finish()
                }
                Resource.Status.FAILED -> {
                    hideProgress()
                    currentActivity()?.finish()
                }
                else -> hideProgress()
            }
        }
        // Error codes 106 and 404 end the polling chain because nothing is reposted; any other
        // failure retries after 2000 ms.
        viewModel.waitState.observe(viewLifecycleOwner) { state ->
            if (state.status == Resource.Status.COMPLETED) {
                handleWaitStatus(state.data)
            } else if (state.status == Resource.Status.FAILED) {
                when (state.errorCode) {
                    106 -> {
                        showErrorDialog(requireContext(), state.errorCode)
                    }
                    404 -> {
                        // 房間不存在 -> 彈出對話框並關閉頁面
                        showNotFoundDialog(requireContext())
                    }
                    else -> {
                        // 其他錯誤 -> 繼續輪詢
                        handler.postDelayed(pollRunnable, 2000)
                    }
                }
            }
        }
        // Carries the result of the viewModel.joinMeeting fallback made in handleWaitStatus.
        viewModel.requestState.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.REQUESTING -> showProgress()
                Resource.Status.FAILED -> {
                    hideProgress()
                    showErrorDialog(requireContext(), it.errorCode)
                }
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    // Set before the activity finishes so that the view teardown does not send a
                    // leave for a meeting just joined.
                    joined = true
                    // in the meet: its screen opens in place of the waiting room
                    BinderNavigator.startCall(AppContext.getContext(), it.data, null)
                    requireActivity().finish()
                }
                else -> hideProgress()
            }
        }
    }

    private fun handleWaitStatus(list: List<SessionParticipant>?) {
        // A null list or no matching participant gives a null status, which falls to the else
        // branch and keeps polling.
        val participant = DialogUtils.findCurrentParticipant(list)
        val status = participant?.waitingUserStatus
        when (status) {
            WaitingStatus.approved -> {
                Log.i("WaitingRoomFragment", "Wait status = $status")
                // 嘗試直接加入會議
                joinData?.let { data ->
                    val joined = JoinHelper.tryJoin(
                        userBinder = meeting,
                        context = context,
                        forceWeb = data.isInputFocused,
                        passcode = data.passcode,
                        password = null,
                        token = data.sessionKey
                    )
                    // When tryJoin returns false, the join goes through the view model, and its
                    // result arrives in the requestState observer.
                    if (!joined) {
                        // 無法直接加入時，改由 ViewModel 發起加入請求
                        viewModel.joinMeeting(
                            token = data.sessionKey,
                            forceWeb = data.isInputFocused,
                            passcode = data.passcode,
                            password = null,
                            name = data.name,
                            email = data.email
                        )
                    } else {
                        // Qualified with this because the local val joined shadows the field.
                        this.joined = true
                        currentActivity()?.finish()
                    }
                }
            }
            WaitingStatus.blocked -> {
                Log.i("WaitingRoomFragment", "Wait status = $status")
                blockedShown = true
                showBlockedDialog(requireContext())
            }
            else -> {
                // 繼續輪詢
                handler.postDelayed(pollRunnable, 2000)
            }
        }
    }

    /**
     * Public entry that shows the same confirmation as the leave button.
     */
    fun requestLeave() {
        // 彈出「離開會議」對話框
        val ctx = requireContext()
        showLeaveDialog(ctx)
    }

    /**
     * If either argument is missing, it returns without a request, so no result arrives and
     * polling stops for good.
     */
    private fun pollWaitStatus() {
        val binder = meeting ?: return
        val data = joinData ?: return
        viewModel.requestWaitStatus(data.sessionKey, binder.binderId, binder.innerBinder.objectId)
    }

    private fun onBackClicked(v: View) {
        currentActivity()?.onBackPressed()
    }

    private fun onLeaveClicked(v: View) {
        showLeaveDialog(requireContext())
    }

    private fun showErrorDialog(context: Context, errorCode: Int) {
        // For example, a waitState failure with code 106 shows the host_block_guest text, code 4
        // shows meeting_ended, and code 404 never reaches here.
        val message = when (errorCode) {
            106 -> context.getString(R.string.host_block_guest)
            4 -> context.getString(R.string.meeting_ended)
            else -> context.getString(R.string.something_wrong_try_later)
        }
        val dialog = MaterialAlertDialogBuilder(context).apply {
            setMessage(message)
            setPositiveButton(R.string.button_ok) { d, w -> onErrorDismissed(d, w) }
            // Not cancelable, so the only way out is OK, which finishes the activity.
            setCancelable(false)
        }
        dialog.show()
    }

    private fun showLeaveDialog(context: Context) {
        val dialog = MaterialAlertDialogBuilder(context).apply {
            setMessage(R.string.leave_the_meeting)
            // Colors the label with the theme's leaveButtonColor attribute, or with 0 when the
            // attribute is absent.
            val leaveText = AndroidUtils.colorText(
                getString(R.string.leave),
                MaterialColors.getColor(requireContext(), R.attr.leaveButtonColor, 0)
            )
            setPositiveButton(leaveText) { d, w -> onLeaveConfirmed(d, w) }
            // Cancel only dismisses the dialog; polling goes on.
            setNegativeButton(R.string.button_cancel, null)
        }
        dialog.show()
    }

    private fun showNotFoundDialog(context: Context) {
        val dialog = MaterialAlertDialogBuilder(context).apply {
            setTitle(R.string.meeting_not_found)
            setMessage(R.string.no_meeting_with_given_link)
            setPositiveButton(R.string.button_ok) { d, w -> onNotFoundDismissed(d, w) }
            // Not cancelable, so dismissing it always finishes the activity.
            setCancelable(false)
        }
        dialog.show()
    }

    private fun showBlockedDialog(context: Context) {
        // Dismissing this dialog finishes the activity.
        DialogUtils.showOkDialog(context) { d, w -> onBlockedDismissed(d, w) }
    }

    private fun onBlockedDismissed(dialog: DialogInterface, which: Int) {
        requireActivity().finish()
    }

    private fun onErrorDismissed(dialog: DialogInterface, which: Int) {
        requireActivity().finish()
    }

    private fun onNotFoundDismissed(dialog: DialogInterface, which: Int) {
        requireActivity().finish()
    }

    /**
     * The leave result comes back through the leaveState observer, which finishes the activity
     * whether the leave completed or failed.
     */
    private fun onLeaveConfirmed(dialog: DialogInterface, which: Int) {
        meeting?.let { viewModel.leaveMeeting(it.innerBinder.objectId) }
    }

    companion object Factory {
        /**
         * Copies args into a new Bundle; null args give an empty bundle, so meeting and joinData
         * stay null.
         */
        fun newInstance(args: Bundle?): Fragment {
            return WaitingRoomFragment().apply {
                arguments = Bundle().apply { if (args != null) putAll(args) }
            }
        }
    }
}

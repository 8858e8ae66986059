/*
 * Runs a login without any visible screen of its own, using login data passed in its arguments,
 * and reacts to later account state changes. `show` builds a new instance whose arguments carry
 * the `LoginData` and is the only shown way one gets added. `onCreate` copies that data into the
 * inherited `loginData`, runs the domain check and, if it passes, starts `login`. Afterwards
 * `onAccountOperationState` either logs in again with the same data or queues a fresh `show`
 * through `TaskQueue`. Error dialogs and the domain-check listener both end by removing this
 * fragment from its activity.
 */
package com.belrazo.mepwl.login

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.common.PendingTask
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.account.LoadingActivity
import com.belrazo.util.Log
import app.model.Account
import dialog.AlertDialogBuilder
import app.util.ActivityAction
import app.util.TaskQueue

class AutomaticLoginFragment : BaseLoginFragment() {
    override val lifecycleOwner: LifecycleOwner get() = this

    /**
     * Does nothing when the fragment is not attached to an `AppCompatActivity`, so the fragment
     * then stays in place.
     */
    private fun removeSelf() {
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.supportFragmentManager.beginTransaction()
                .remove(this)
                .commit()
        }
    }

    private fun onDismissClick(di: DialogInterface, i: Int) {
        removeSelf()
    }

    private fun onOkClick(di: DialogInterface, i: Int) {
        removeSelf()
    }

    /**
     * Only code 3000 without a network connection changes the text. Every other code, including
     * 102 and 401, shows the generic "something went wrong" title and message.
     */
    override fun showErrorDialog(status: Int, errorCode: Int) {
        val builder = AlertDialogBuilder(requireActivity())
        var messageResId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var title = R.string.Something_went_wrong

        when (errorCode) {
            102, 401 -> {}
            3000 -> {
                if (!AndroidUtils.isNetworkConnected(activity)) {
                    messageResId =
                        R.string.Please_try_again_once_you_have_a_network_connection
                    title = R.string.No_Internet_Connection
                }
            }

            else -> {}
        }
        // The dialog is not cancelable, so OK is the only way out, and pressing it removes this
        // fragment.
        builder.setTitle(title)
            .setMessage(messageResId)
            .setCancelable(false)
            .setPositiveButton(R.string.OK) { di, i -> onOkClick(di, i) }
        builder.show()
    }

    override fun onAccountOperationState(
        operationState: AccountOperationState,
        account: Account
    ) {
        Log.d(
            TAG,
            "onLogoutAccountSuccess(), operateState=${operationState.state}"
        )

        // LOGGEDOUT queues a new automatic login on whichever activity the queue runs it on.
        // DELETED logs in again at once with the same data. SWITCHED queues a new login but holds
        // it until the current activity is not a `LoadingActivity`, then opens the main page for
        // the switched account. Any other state is ignored.
        if (operationState.state == AccountOperationState.State.LOGGEDOUT) {
            TaskQueue.getInstance().enqueue(object : ActivityAction() {
                override fun run(activity: Activity) {
                    show(activity, loginData, null)
                }
            })
        } else if (operationState.state == AccountOperationState.State.DELETED) {
            login(loginData)
        } else if (operationState.state == AccountOperationState.State.SWITCHED) {
            TaskQueue.getInstance().enqueue(object : ActivityAction() {
                override fun canRun(activity: Activity): Boolean {
                    // Not run on loading screen
                    return activity !is LoadingActivity
                }

                override fun run(activity: Activity) {
                    show(activity, loginData, null)
                }
            })
            showMainPage(false, true, operationState.account)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindObservers()

        // If the arguments or "login_data" are missing, no login starts and the fragment stays
        // added.
        arguments?.let { argData ->
            val argLoginData: LoginData? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    argData.getParcelable("login_data", LoginData::class.java)
                } else {
                    argData.getParcelable<Parcelable>("login_data") as? LoginData
                }

            argLoginData?.let { data ->
                loginData.copyFrom(data)

                // The login starts only when the check returns true. The listener passed in
                // removes this fragment when it is invoked.
                if (checkDomainBeforeLogin(
                        loginData.email,
                        { di, i -> onDismissClick(di, i) })
                ) {
                    login(loginData)
                }
            }
        }
    }

    companion object {
        private const val TAG = "AutomaticLoginFragment"

        private fun createFragment(loginData: LoginData, pendingTask: PendingTask?): Fragment {
            val fragment = AutomaticLoginFragment()

            val argData = Bundle()
            // "pending_task" is only written when a task is given.
            argData.putParcelable("login_data", loginData)
            pendingTask?.let {
                argData.putParcelable("pending_task", it)
            }
            fragment.arguments = argData
            return fragment
        }

        @JvmStatic
        fun show(activity: Activity, loginData: LoginData, task: PendingTask?) {
            Log.d(TAG, "show(), activity=$activity")
            // A non-`AppCompatActivity` caller gets no fragment and no error.
            if (activity is AppCompatActivity) {
                val fragment = createFragment(loginData, task)
                val fm = activity.supportFragmentManager
                // The fragment is added by tag with no container, so it has no place in the
                // layout. `commit` is asynchronous, so `onCreate`, and with it the login, runs
                // later.
                fm.beginTransaction()
                    .add(fragment, TAG)
                    .commit()
            }
        }
    }
}

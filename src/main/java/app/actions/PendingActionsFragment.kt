/*
 * Pending-actions variant of CompletedActionsFragment that keeps the list, menu and presenter
 * wiring and changes only what happens when an entry is tapped. A tap shows a cancellable progress
 * dialog and loads the item again through a CancelableLoad keyed by binder id, type and id. On
 * success it opens the signature file, task details or flow, passing the feed sequence along.
 * loadJob holds the current load; cancelLoad runs before each new load, when a load completes and
 * in onDestroy. Failures show a retry or confirm dialog whose retry button repeats the whole
 * selection.
 */
package app.actions

import todo.TodoDetailsFragment
import android.content.DialogInterface
import android.os.Bundle
import app.config.StringRes
import app.meet.ResultCallback
import app.model.Document2
import app.model.Flow
import app.model.Item
import app.model.Task
import app.model.Transaction
import app.overview.CancelableLoad
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.ProgressDialogHelper
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import app.core.AppContext
import dialog.AlertDialogBuilder
import parcel.ParcelUtils
import repository.RepositoryProvider

class PendingActionsFragment : CompletedActionsFragment() {

    /**
     * The load that is currently running, or null when there is none.
     */
    private var loadJob: CancelableLoad? = null

    private fun cancelLoad() {
        loadJob?.let {
            it.cancel()
            loadJob = null
        }
    }

    /**
     * The progress dialog's cancel action calls cancelLoad, so the user can abort. Calling
     * cancelLoad before starting also drops a load left over from an earlier tap.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        // Reload the list when this screen resumes
        needsReload = true

        ProgressDialogHelper.show(context, true) {
            cancelLoad()
        }
        cancelLoad()
        // A missing or unknown entity falls back to "signature" with id 0.
        val type = actionEntity.entity?.let {
            when (it) {
                is Document2 -> "signature"
                is Task -> "todo"
                is Transaction -> "transaction"
                else -> "signature"
            }
        } ?: "signature"
        val id = actionEntity.entity?.let {
            when (it) {
                is Document2 -> it.id
                is Task -> it.id
                is Transaction -> it.id
                else -> 0L
            }
        } ?: 0L
        // Retry calls onActionSelected again with the same entity, which shows a new dialog and
        // starts a fresh load.
        val retryCallback = DialogInterface.OnClickListener { _, _ ->
            onActionSelected(actionEntity)
        }
        // Without a binder id no load is created; the dialog is then dismissed below and nothing
        // opens.
        loadJob = actionEntity.binderId?.let { binderId ->
            CancelableLoad(binderId, type, id, object : ResultCallback<Item> {
                override fun onSuccess(result: Item?) {
                    cancelLoad()
                    ProgressDialogHelper.dismiss()
                    if (result != null) {
                        val sessionInfo = RepositoryProvider.getInstance().getBinderRepository()
                        // The binder must also be found in the local repository. If it is not, an
                        // error dialog is shown instead of navigating.
                        if (sessionInfo.findById(actionEntity.binderId!!) == null) {
                            showErrorDialog()
                            return
                        }
                        // A signature file opens only when the entry has a feed sequence.
                        if (result is Document2) {
                            actionEntity.feedSequence?.let {
                                BinderNavigator.openSignatureFileWithFeed(
                                    context,
                                    actionEntity.binderId,
                                    result as Document2,
                                    6,
                                    it.toLong()
                                )
                            }
                        } else if (result is Task) {
                            val args = Bundle()
                            val todoVO = BinderTodoVO().apply {
                                // The VO is filled from the tapped entity, not from the loaded
                                // result.
                                copyFrom(actionEntity.entity as Task)
                            }
                            args.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO))
                            args.putInt("arg_start_from_tag", 4)
                            actionEntity.feedSequence?.let {
                                args.putLong("feed_sequence", it.toLong())
                            }
                            args.putBoolean("extra_need_clear_focus_for_edittext", true)
                            ActivityNavigator.showFragment(
                                activity,
                                MXStackActivity::class.java,
                                TodoDetailsFragment::class.java.name,
                                args,
                                "TodoDetailsFragment"
                            )
                        } else if (result is Transaction) {
                            // Any flow lookup error offers a retry of the whole selection.
                            presenter.showEntityAssignees(result, object : ResultCallback<Flow> {
                                override fun onSuccess(flow: Flow?) {
                                    if (activity == null) return
                                    val args = Bundle()
                                    args.putInt("arg_start_from_tag", 5)
                                    actionEntity.feedSequence?.let {
                                        args.putLong("feed_sequence", it.toLong())
                                    }
                                    BinderNavigator.openFlowWithArgs(context, flow, args)
                                }

                                override fun onError(i: Int, str: String) {
                                    showRetryDialog(retryCallback)
                                }
                            })
                        }
                    }
                }

                override fun onError(i: Int, str: String) {
                    cancelLoad()
                    ProgressDialogHelper.dismiss()
                    // Error code 3000 is handled separately. With a network connection it gets the
                    // retry dialog like every other code; without one it gets the confirm dialog.
                    if (i != 3000) {
                        showRetryDialog(retryCallback)
                    } else if (AndroidUtils.isNetworkConnected(AppContext.getAppContext())) {
                        showRetryDialog(retryCallback)
                    } else {
                        showConfirmDialog(retryCallback)
                    }
                }
            })
        }

        // Dismisses the dialog shown above when no load was created.
        if (loadJob == null) ProgressDialogHelper.dismiss()
        loadJob?.start()
    }

    /**
     * Cancels any load still running when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelLoad()
    }

    /**
     * Like the other two dialog helpers, shows nothing when the fragment has no context.
     */
    private fun showConfirmDialog(listener: DialogInterface.OnClickListener) {
        val context = context
        val builder = if (context != null) AlertDialogBuilder(context) else null
        builder?.setTitle(StringRes.confirm_title)?.setMessage(StringRes.confirm_message)?.setNegativeButton(StringRes.dismiss, null)?.setPositiveButton(StringRes.retry, listener)
        builder?.show()
    }

    private fun showErrorDialog() {
        val context = context
        val builder = if (context != null) AlertDialogBuilder(context) else null
        builder?.setTitle(StringRes.error_title)?.setMessage(StringRes.error_message)?.setPositiveButton(StringRes.dismiss, null)
        builder?.show()
    }

    private fun showRetryDialog(listener: DialogInterface.OnClickListener) {
        val context = context
        val builder = if (context != null) AlertDialogBuilder(context) else null
        builder?.setTitle(StringRes.retry_title)?.setMessage(StringRes.retry_message)?.setNegativeButton(StringRes.dismiss, null)?.setPositiveButton(StringRes.retry, listener)
        builder?.show()
    }
}

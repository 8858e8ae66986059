/*
 * Turns a failed commit's ActionError into an alert dialog. The error code, and for some codes the
 * exact message text, picks the title and body and decides whether the dialog is terminal. A
 * terminal dialog offers only Cancel, which runs the caller's callback. Any other dialog offers
 * Cancel, which does nothing, and Retry, which calls commit again on the same view model.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.content.DialogInterface
import app.config.StringRes
import dialog.AlertDialogBuilder
import app.util.BinderActionUtil
import com.belrazo.util.Log

fun showCommitErrorDialog(
    error: ActionError?,
    context: Context,
    viewModel: ActionViewModel<*>,
    callback: (() -> Unit)? = null
) {
    Log.d("NewActionFragment", "showCommitErrorDialog: ")
    // A null error shows nothing and never invokes the callback.
    error?.let {
        val builder = AlertDialogBuilder(context)
        var finishOnDismiss = false

        // Codes are checked top to bottom, and any code not listed here falls to the else branch.
        when {
            it.errorCode == 3000 -> {
                builder.setTitleRes(StringRes.error_3000_title)
                    .setMessageRes(StringRes.error_3000_message)
            }

            it.errorCode == 409 -> {
                // The message is compared by exact equality, so any other text under this code
                // gets the generic error with a Retry button.
                if (it.message == "Unable to save changes") {
                    // This label fills the one format argument of the shared conflict message.
                    // Type 200 uses a fixed resource string, and every other type asks
                    // BinderActionUtil, using the binder name.
                    val editMode = if (viewModel.actionData.type == 200) {
                        context.getString(StringRes.edit_operation_label)
                    } else {
                        BinderActionUtil.getOperationLabel(viewModel.actionData.type, viewModel.binderName)
                    }

                    builder.setTitleRes(StringRes.unable_to_save_title)
                        .setMessageText(context.getString(StringRes.edit_conflict_message, editMode))

                    // Marking the dialog terminal means no Retry button is added and Cancel runs
                    // the callback.
                    finishOnDismiss = true
                } else {
                    builder.setTitleRes(StringRes.error_title)
                        .setMessageRes(StringRes.error_message)
                }
            }

            // Action was deleted
            it.errorCode == 404 -> {
                // This gives the same body as the 409 branch under a different title, set from a
                // resolved string rather than a resource id.
                if (it.message == "Action was deleted") {
                    val editMode = if (viewModel.actionData.type == 200) {
                        context.getString(StringRes.edit_operation_label)
                    } else {
                        BinderActionUtil.getOperationLabel(viewModel.actionData.type, viewModel.binderName)
                    }

                    builder.setTitle(context.getString(StringRes.action_deleted_title))
                        .setMessageText(context.getString(StringRes.edit_conflict_message, editMode))

                    finishOnDismiss = true
                } else {
                    builder.setTitleRes(StringRes.error_title)
                        .setMessageRes(StringRes.error_message)
                }
            }

            it.errorCode == 2083 -> {
                if (it.message == "Editor type internal only") {
                    builder.setTitle(context.getString(StringRes.internal_only_title))
                        .setMessageText(context.getString(StringRes.internal_only_message))

                    finishOnDismiss = true
                } else {
                    builder.setTitleRes(StringRes.error_title)
                        .setMessageRes(StringRes.error_message)
                }
            }

            else -> {
                builder.setTitleRes(StringRes.error_title)
                // Within the fallback, only action type 75 gets its own message and becomes
                // terminal; every other type keeps the generic message and Retry.
                if (viewModel.actionData.type != 75) {
                    builder.setMessageRes(StringRes.error_message)
                } else {
                    builder.setMessageRes(StringRes.op_75_error_message)
                    finishOnDismiss = true
                }
            }
        }

        Log.d(
            "NewActionFragment",
            "showCommitErrorDialog: finishOnDismiss=$finishOnDismiss"
        )

        // The callback is invoked only from the Cancel button of a terminal dialog, and the Retry
        // path never calls it.
        if (finishOnDismiss) {
            builder.setNegativeButton(StringRes.cancel) { di, i ->
                callback?.invoke()
            }.showDialog()
        } else {
            builder.setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.retry) { di, _ ->
                    viewModel.commit()
                }.showDialog()
        }
    }
}

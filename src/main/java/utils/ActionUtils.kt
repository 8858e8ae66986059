package utils

import android.R
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.model.BinderTransaction
import app.model.Transaction
import icon.ActionIconLoader
import icon.IconType

/** Names, confirmations and links of the actions (transactions) of a binder. */
object ActionUtils {

    /** An integration action (Jumio ...) has its own picture. */
    @JvmStatic
    fun hasActionIcon(transaction: Transaction): Boolean = ActionIconLoader.hasCustomIcon(transaction)

    @JvmStatic
    fun loadIcon(context: Context, transaction: Transaction, view: ImageView, type: IconType) =
        ActionIconLoader.load(context, transaction, view, type)

    /** The kind of action a transaction is, by its type, as the confirmations name it. */
    @JvmStatic
    fun getActionTypeName(transaction: BinderTransaction): String = when (transaction.getType()) {
        10 -> "approval"
        20 -> "acknowledgement"
        30 -> "file request"
        40 -> "meeting request"
        50 -> "form"
        75 -> "DocuSign envelope"
        77 -> "web app launch"
        78 -> "integration"
        79 -> "to-do"
        else -> "action"
    }

    /** Asks before deleting the action; onConfirm runs on "Delete". */
    @JvmStatic
    @JvmOverloads
    fun showDeleteDialog(context: Context, typeName: String, onConfirm: DialogInterface.OnClickListener? = null) {
        AlertDialog.Builder(context)
            .setTitle("Delete $typeName?")
            .setMessage("This $typeName will be deleted for everyone.")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("Delete", onConfirm)
            .show()
    }

    /** Asks before deleting a DocuSign envelope: its signers can no longer sign. */
    @JvmStatic
    fun showDeleteEnvelopeDialog(context: Context, title: String?, onConfirm: DialogInterface.OnClickListener) {
        AlertDialog.Builder(context)
            .setTitle("Delete ${title ?: ""}?")
            .setMessage("The envelope will be voided and its signers can no longer sign it.")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("Delete", onConfirm)
            .show()
    }

    /** Asks before leaving an action being set up (a workflow step's changes or a new action). */
    @JvmStatic
    fun showCancelConfirmDialog(
        context: Context, isWorkflowStep: Boolean, typeName: String, onConfirm: DialogInterface.OnClickListener
    ) {
        val what = if (isWorkflowStep) "this step's changes" else "this $typeName"
        AlertDialog.Builder(context)
            .setMessage("Discard $what?")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("Discard", onConfirm)
            .show()
    }

    /** Opens a link of an action (an app's task, an ID check) in the browser. */
    @JvmStatic
    fun openUrl(context: Context, url: String?) {
        if (url.isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** An envelope's options are offered to whoever may edit it, until it is completed. */
    @JvmStatic
    fun isEnvelopeActionAvailable(editable: Boolean, transaction: BinderTransaction): Boolean =
        editable && !transaction.isCompleted()
}

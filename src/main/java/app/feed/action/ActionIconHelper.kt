package app.feed.action

import android.content.Context
import android.widget.ImageView
import app.config.R
import app.model.Transaction
import com.bumptech.glide.Glide

/** A transaction action's icon and type name, for action rows. */
object ActionIconHelper {
    /** The action carries its own icon (an uploaded picture). */
    @JvmStatic
    fun hasIcon(transaction: Transaction): Boolean = transaction.getString("icon").isNotEmpty()

    @JvmStatic
    fun loadIcon(context: Context, transaction: Transaction, view: ImageView) {
        Glide.with(context).load(transaction.getString("icon")).placeholder(typeIcon(transaction)).into(view)
    }

    @JvmStatic
    fun typeIcon(transaction: Transaction): Int = when (transaction.type) {
        10 -> R.drawable.ic_action_approval
        20 -> R.drawable.ic_action_acknowledgement
        30 -> R.drawable.ic_action_file_request
        50 -> R.drawable.ic_action_form
        else -> R.drawable.ic_contract
    }

    @JvmStatic
    fun typeTitle(context: Context, transaction: Transaction): String = context.getString(
        when (transaction.type) {
            10 -> R.string.Approval
            20 -> R.string.Acknowledgement
            30 -> R.string.File_Request
            50 -> R.string.Form
            else -> R.string.Action
        }
    )
}

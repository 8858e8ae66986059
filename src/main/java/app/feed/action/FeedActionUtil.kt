package app.feed.action

import android.content.Context
import android.widget.ImageView
import app.model.Transaction

/** The pictures of actions in feed rows. */
object FeedActionUtil {
    /** The action carries its own icon, so rows show it instead of the type's icon. */
    @JvmStatic
    fun isIconActionEnabled(transaction: Transaction): Boolean = ActionIconHelper.hasIcon(transaction)

    @JvmStatic
    fun loadActionIcon(context: Context, transaction: Transaction, view: ImageView, type: FeedActionType) {
        if (type == FeedActionType.ACTION_ICON && ActionIconHelper.hasIcon(transaction)) {
            ActionIconHelper.loadIcon(context, transaction, view)
        } else {
            view.setImageResource(ActionIconHelper.typeIcon(transaction))
        }
    }
}

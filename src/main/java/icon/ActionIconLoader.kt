package icon

import android.content.Context
import android.widget.ImageView
import app.feed.action.TransactionFormatter
import app.model.Transaction

/** Shows the picture of an action: the icon of its transaction kind and integration (Jumio ...). */
object ActionIconLoader {
    @JvmStatic
    fun load(context: Context, transaction: Transaction, view: ImageView, type: IconType) {
        val formatter = TransactionFormatter.factoryForType(transaction.transactionType)
        view.setImageResource(formatter.forSubType(transaction.integrationService).iconRes)
    }

    /** An integration action (Jumio ...) has its app's own picture. */
    @JvmStatic
    fun hasCustomIcon(transaction: Transaction): Boolean = !transaction.integrationService.isNullOrEmpty()

    @JvmStatic
    fun loadIcon(context: Context, transaction: Transaction, view: ImageView, type: IconType) =
        load(context, transaction, view, type)
}

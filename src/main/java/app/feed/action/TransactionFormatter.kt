package app.feed.action

import android.content.Context
import app.config.R
import app.model.Transaction
import app.model.UserNotification

/** How a kind of transaction (by its type code: 10 approval, 20 acknowledgement, 30 file request ...) is named and pictured. */
class TransactionFormatter private constructor(val type: Int, private val subType: String? = null) {

    /** The names of one transaction of this kind, for its sub-type (the integration it runs, for type 78). */
    class Handler(private val context: Context, private val formatter: TransactionFormatter, private val subType: String?) {
        private var txn: Transaction? = null

        fun withTxn(txn: Transaction?): Handler {
            this.txn = txn
            return this
        }

        val typeName: String
            get() = if (formatter.type == 78 && !subType.isNullOrEmpty()) subType else context.getString(formatter.nameRes)

        val displayName: String
            get() = txn?.name?.takeIf { it.isNotEmpty() } ?: typeName

        fun build(): String = displayName
    }

    val nameRes: Int
        get() = when (type) {
            10 -> R.string.Approval
            20 -> R.string.Acknowledgement
            30 -> R.string.File_Request
            40 -> R.string.Meeting_Request
            50 -> R.string.Form
            75 -> R.string.DocuSign
            77 -> R.string.Launch_Web_App
            79 -> R.string.To_Do_
            else -> R.string.Transaction
        }

    val iconRes: Int
        get() = when (type) {
            10 -> R.drawable.ic_action_approval
            20 -> R.drawable.ic_action_acknowledgement
            30 -> R.drawable.ic_action_file_request
            40 -> R.drawable.ic_action_meeting_request
            50 -> R.drawable.ic_action_form
            75 -> R.drawable.ic_action_docusign
            77 -> R.drawable.ic_action_launch_web_app
            78 -> if ("Jumio".equals(subType, ignoreCase = true)) R.drawable.ic_action_jumio else R.drawable.ic_action_default
            79 -> R.drawable.ic_action_todo
            else -> R.drawable.ic_action_default
        }

    fun forSubType(subType: String?): TransactionFormatter = TransactionFormatter(type, subType)

    /** The icon of this kind for the integration it runs (sub-type), as a drawable id. */
    class Icon(val resId: Int)

    /** The name of this kind as a notification row shows it. */
    class Title(val text: String)

    fun icon(subType: String?): Icon = Icon(forSubType(subType).iconRes)

    fun title(context: Context, notification: UserNotification): Title =
        Title(createHandler(context, notification.transactionSubType).typeName)

    fun createHandler(context: Context, subType: String?): Handler = Handler(context, this, subType)

    /** The names of this transaction, by its sub-type. */
    fun format(context: Context, txn: Transaction): Handler = createHandler(context, txn.integrationService).withTxn(txn)

    companion object {
        @JvmStatic
        fun factoryForType(type: Int): TransactionFormatter = TransactionFormatter(type)

        @JvmStatic
        fun from(type: Int): TransactionFormatter = factoryForType(type)

        fun forType(type: Int): TransactionFormatter = factoryForType(type)

        /** By the service's type name ("TRANSACTION_TYPE_APPROVAL" ...), as notifications carry it. */
        @JvmStatic
        fun of(typeName: String?): TransactionFormatter = TransactionFormatter(
            when (typeName) {
                "TRANSACTION_TYPE_APPROVAL" -> 10
                "TRANSACTION_TYPE_ACKNOWLEDGE" -> 20
                "TRANSACTION_TYPE_FILE_REQUEST" -> 30
                "TRANSACTION_TYPE_MEET_REQUEST" -> 40
                "TRANSACTION_TYPE_FORM_REQUEST" -> 50
                "TRANSACTION_TYPE_DOCUSIGN" -> 75
                "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> 77
                "TRANSACTION_TYPE_INTEGRATION" -> 78
                "TRANSACTION_TYPE_TODO" -> 79
                else -> 0
            }
        )

        /** The transaction type an action of [action] is made as (0 for those that are no transaction). */
        @JvmStatic
        fun factoryForAction(action: ActionType): TransactionFormatter = TransactionFormatter(
            when (action) {
                ActionType.APPROVAL -> 10
                ActionType.ACKNOWLEDGE -> 20
                ActionType.FILE_REQUEST -> 30
                ActionType.MEET_REQUEST -> 40
                ActionType.FORM_FILLING -> 50
                ActionType.LAUNCH_WEB_APP -> 77
                ActionType.INTEGRATION -> 78
                ActionType.NEW_TODO -> 79
                else -> 0
            }
        )
    }
}

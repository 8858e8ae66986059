package app.feed.action

import android.content.Context
import app.config.R
import app.model.Feed
import app.model.Transaction
import app.model.UserNotification
import app.util.ChatCodeUtil

/**
 * Makes what the app shows for one kind of action (feed texts, handlers, icons: see its
 * implementations); [from] names the editor of a kind of action, for a new one or one of them.
 */
interface ActionFactory {

    /** A feed's text in the conversation's timeline (with the action's title). */
    fun createTimelineItem(context: Context, feed: Feed): ActionItem

    /** A feed's text in an action's assignment list (no title). */
    fun createAssignmentItem(context: Context, feed: Feed): ActionItem

    /** A feed's text in an action's detail activity. */
    fun createDetailItem(context: Context, feed: Feed): ActionItem

    /** A manually completed step's text, for a [module] of [ChatCodeUtil] (TYPE_TIMELINE ...). */
    fun createManualCompleteItem(context: Context, feed: Feed, module: Int): ActionItem

    /** The line of an action waiting on the user (assigned, due today). */
    fun createTransactionItem(context: Context, txn: Transaction): ActionItem

    fun createApprovalActionItem(context: Context, feed: Feed, action: Transaction.ApprovalAction, module: Int): ActionItem

    fun createNotificationItem(context: Context, userNotification: UserNotification): ActionItem

    /** The names of an action of [subtype]; its type name doesn't depend on [module]. */
    fun createHandler(context: Context, subtype: String?, module: Int = ChatCodeUtil.TYPE_TIMELINE): ActionHandler

    fun getActionMeta(subtype: String?): ActionMeta

    /** The titles of the editor of one kind of action (its type code, and its integration for 78). */
    class EditorTitles internal constructor(
        private val context: Context,
        formatter: TransactionFormatter,
        integrationService: String?
    ) {
        private val handler = formatter.createHandler(context, integrationService)

        /** The action being edited, if any. */
        fun forAction(action: Transaction?): EditorTitles {
            handler.withTxn(action)
            return this
        }

        fun getNewTitle(): String = context.getString(R.string.action_editor_new_title, handler.typeName)

        fun getEditTitle(): String = context.getString(R.string.action_editor_edit_title, handler.typeName)
    }

    companion object {
        @JvmStatic
        fun from(formatter: TransactionFormatter, context: Context, integrationService: String?): EditorTitles =
            EditorTitles(context, formatter, integrationService)
    }
}

package app.feed.action

import android.content.Context
import app.config.R
import app.model.Transaction

/**
 * Makes what the app shows for one kind of action (feed texts, handlers, icons: see its
 * implementations); [from] names the editor of a kind of action, for a new one or one of them.
 */
interface ActionFactory {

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

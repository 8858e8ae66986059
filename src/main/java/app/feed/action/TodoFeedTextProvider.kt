package app.feed.action

import android.content.Context
import app.config.ResourceIds
import app.config.StringRes
import app.model.Feed
import app.model.Transaction
import app.model.UserNotification
import app.util.ChatCodeUtil
import app.util.DateFormatUtils
import app.util.DateTimeUtils
import app.util.UserNameUtil

class TodoFeedTextProvider : ActionFactory {

    /**
     * Builds the module C wording. For type 1222 the checks run in a fixed order: an unstarted
     * transaction wins over steps, and steps win over status 30. So a feed with both steps and
     * status 30 shows the assignee text.
     */
    override fun createDetailItem(context: Context, feed: Feed): ActionItem {
        val rep = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
        val text = when (feed.type) {
            1222 -> if (feed.isTransactionUnstarted) 
                context.getString(StringRes.todo_unstarted_by, rep)
            else {
                val steps = feed.activityTransactionSteps
                when {
                    !steps.isNullOrEmpty() -> {
                        // Only the first step's member is named: with steps [A, B] the text names
                        // A. The current user gets the you_as_assignee string instead of a short
                        // name.
                        val recipient = steps[0].member
                        context.getString(StringRes.todo_assignee_module_c,
                            if (recipient.isCurrentUser) context.getString(StringRes.you_as_assignee)
                            else UserNameUtil.getShortName(recipient))
                    }
                    feed.transactionStatus == 30 -> context.getString(StringRes.todo_completed_module_c)
                    else -> ""
                }
            }
            // Chat-code feed types are formatted entirely by ChatCodeUtil, with the module that
            // matches this surface.
            1220, 1232 ->
                ChatCodeUtil.formatChatCode(feed, ChatCodeUtil.MODULE_C)
            1227 -> {
                val dueTime = feed.transactionExpirationDate
                // A due time that falls today uses the string with no date argument; any other
                // time is formatted by formatDateOrTime with false and put into the due-on string.
                if (DateTimeUtils.isToday(dueTime))
                    context.getString(StringRes.todo_due_today_module_c)
                else
                    context.getString(StringRes.todo_due_on_module_c, DateFormatUtils.formatDateOrTime(dueTime,
                        false))
            }
            else -> ""
        }
        return FeedText(text)
    }

    override fun createTransactionItem(context: Context, txn: Transaction): ActionItem {
        // The expiryDate > 0 guard treats zero or negative values as no due date. expiryDate 0
        // gives the plain assigned string before the end-of-today check even runs; only a positive
        // time up to the end of today selects the due variant.
        val returnVal = if (txn.expiryDate > 0 && DateTimeUtils.isBeforeEndOfToday(txn.expiryDate)) {
            context.getString(StringRes.Todo_due_assigned_to_you)
        } else {
            context.getString(StringRes.Todo_assigned_to_you)
        }
        return ExpiryText(returnVal)
    }

    override fun createApprovalActionItem(ctx: Context, feed: Feed, action: Transaction.ApprovalAction, module: Int): ActionItem {
        val txn = feed.transaction
        val rep = if (feed.isSentFromMyself) ctx.getString(StringRes.You) else feed.actorName
        // Only the module A string also takes the transaction title; modules B and C get the actor
        // label alone, and any other module gives empty text.
        val text = when (module) {
            ChatCodeUtil.MODULE_A -> ctx.getString(StringRes.todo_action_by_module_a, rep, txn.title)
            ChatCodeUtil.MODULE_B -> ctx.getString(StringRes.todo_action_by_module_b, rep)
            ChatCodeUtil.MODULE_C -> ctx.getString(StringRes.todo_action_by_module_c, rep)
            else -> ""
        }
        return ActionText(text)
    }

    override fun createTimelineItem(context: Context, feed: Feed): ActionItem {
        // The transaction is read up front because the module A strings append its title as the
        // last format argument.
        val txn = feed.transaction
        val rep = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
        val text = when (feed.type) {
            1222 -> if (feed.isTransactionUnstarted) {
                context.getString(StringRes.todo_unstarted_by, rep)
            } else {
                val steps = feed.activityTransactionSteps
                when {
                    !steps.isNullOrEmpty() -> {
                        val recipient = steps[0].member
                        context.getString(StringRes.todo_assignee_module_a,
                            if (recipient.isCurrentUser) context.getString(StringRes.you_as_assignee)
                            else UserNameUtil.getShortName(recipient), txn.title)
                    }
                    feed.transactionStatus == 30 -> context.getString(StringRes.todo_completed_module_a,
                        txn.title)
                    else -> ""
                }
            }
            1227 -> {
                val dueTime = feed.transactionExpirationDate
                if (DateTimeUtils.isToday(dueTime))
                    context.getString(StringRes.todo_due_today_module_a, txn.title)
                else
                    context.getString(StringRes.todo_due_on_module_a, DateFormatUtils.formatDateOrTime(dueTime,
                        false), txn.title)
            }
            1220, 1232 -> ChatCodeUtil.formatChatCode(feed,
                ChatCodeUtil.MODULE_A)
            // Type 1221 is handled here and in createAssignmentItem, but createDetailItem has no
            // branch for it and gives empty text.
            1221 -> context.getString(StringRes.todo_changed_by, rep)
            else -> ""
        }
        return ReassignedText(text)
    }

    /**
     * Module B variants of the same cases. Unlike createDetailItem and createTimelineItem, unstarted uses its
     * own module B string.
     */
    override fun createAssignmentItem(context: Context, feed: Feed): ActionItem {
        val rep = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
        val text = when (feed.type) {
            1222 -> if (feed.isTransactionUnstarted)
                context.getString(StringRes.todo_unstarted_by_module_b, rep)
            else {
                val steps = feed.activityTransactionSteps
                when {
                    !steps.isNullOrEmpty() -> {
                        val recipient = steps[0].member
                        context.getString(StringRes.todo_assignee_module_b,
                            if (recipient.isCurrentUser) context.getString(StringRes.you_as_assignee)
                            else UserNameUtil.getShortName(recipient))
                    }
                    feed.transactionStatus == 30 -> context.getString(StringRes.todo_completed_module_b)
                    else -> ""
                }
            }
            1227 -> {
                val dueTime = feed.transactionExpirationDate
                if (DateTimeUtils.isToday(dueTime))
                    context.getString(StringRes.todo_due_today_module_b)
                else
                    context.getString(StringRes.todo_due_on_module_b, DateFormatUtils.formatDateOrTime(dueTime,
                        false))
            }
            1220, 1232 ->
                ChatCodeUtil.formatChatCode(feed, ChatCodeUtil.MODULE_B)
            1221 -> context.getString(StringRes.todo_changed_by, rep)
            else -> ""
        }
        // Each surface has its own result type: SentText here, while detail, transaction, approval
        // and timeline use FeedText, ExpiryText, ActionText and ReassignedText.
        return SentText(text)
    }

    override fun createManualCompleteItem(context: Context, feed: Feed, module: Int): ActionItem {
        // Gives empty text for every feed and module.
        return EmptyText()
    }

    override fun createHandler(ctx: Context, subtype: String?, module: Int): ActionHandler {
        // Every subtype gets the same handler; only the module changes its moduleTitleRes.
        return TodoTypeInfo(ctx, module)
    }

    override fun getActionMeta(subtype: String?): ActionMeta {
        return ActionIconInfo()
    }

    override fun createNotificationItem(ctx: Context, userNotification: UserNotification): ActionItem {
        return NotificationText(userNotification, ctx)
    }
    
    class ActionText(override val text: String) : ActionItem
    class FeedText(override val text: String) : ActionItem
    class ExpiryText(override val text: String) : ActionItem
    class ReassignedText(override val text: String) : ActionItem
    class SentText(override val text: String) : ActionItem
    class EmptyText(override val text: String = "") : ActionItem
    
    /**
     * The text getter runs on every read, so it is recomputed from the notification type and ctx
     * each time. Types outside the four codes give empty text.
     */
    class NotificationText(private val userNotification: UserNotification, private val ctx: Context) : ActionItem {
        override val text: String 
            get() = when (userNotification.type) {
                "TRADM" -> {
                    // Only the time of day of the notification time goes into the due-on string.
                    val date = DateFormatUtils.formatTimeOfDay(userNotification.time)
                    ctx.getString(StringRes.Todo_due_on_date, date)
                }
                "TRBDM" -> ctx.getString(StringRes.Todo_due_soon)
                "TREM" -> ctx.getString(StringRes.Todo_due_today)
                "TRAM" -> ctx.getString(StringRes.Todo_assigned_to_you)
                else -> ""
            }
    }

    class TodoTypeInfo(private val ctx: Context, private val module: Int) : ActionHandler {
        override val typeName get() = ctx.getString(StringRes.To_Do_)

        private var todo: Transaction? = null

        override fun setTxn(txn: Transaction?) { todo = txn }

        override val addDetailsLabel: String
            get() = ctx.getString(StringRes.Add_details)

        override val detailsLabel: String
            get() = ctx.getString(StringRes.Review_todo_details)

        override val editLabel: String
            get() = ctx.getString(StringRes.Edit_ToDo)

        override val newLabel: String
            get() = ctx.getString(StringRes.new_todo)

        /**
         * Maps the module to the matching assignee string resource. Other modules get 0, which
         * Android never uses as a resource id.
         */
        override val moduleTitleRes: Int
            get() = when (module) {
                ChatCodeUtil.MODULE_A -> StringRes.todo_assignee_module_a
                ChatCodeUtil.MODULE_B -> StringRes.todo_assignee_module_b
                ChatCodeUtil.MODULE_C -> StringRes.todo_assignee_module_c
                else -> 0
            }

        override val displayName get() = typeName

    }
    
    class ActionIconInfo : ActionMeta {
        override val iconRes = ResourceIds.ic_todo
        override val labelRes = ResourceIds.ic_todo
    }
}

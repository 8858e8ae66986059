/*
 * Implements ActionFactory for meeting requests by turning feeds, transactions and notifications
 * into display text. Each create method picks a localized string from the feed's numeric type, the
 * module constant or the notification type. It then wraps that string in one of the small private
 * ActionItem classes at the bottom. Types and modules it does not recognize get an empty string
 * rather than an error. createHandler and getActionMeta ignore the subtype, so every subtype gets
 * the same handler behaviour and the same icon.
 */
package app.feed.action

import android.content.Context
import app.config.ResourceIds
import app.config.StringRes
import app.model.Feed
import app.model.Transaction
import app.model.Transaction.ApprovalAction
import app.model.Transaction.TransactionStep
import app.model.UserNotification
import app.util.ChatCodeUtil
import app.util.DateFormatUtils
import app.util.DateTimeUtils
import app.util.UserNameUtil

/**
 * Builds meeting-request text for three surfaces: createDetailItem uses the MODULE_C strings,
 * createTimelineItem the MODULE_A strings that add the title, and createAssignmentItem the MODULE_B
 * strings. A type added to one of them needs matching handling in the other two.
 */
class FeedActionFactory : ActionFactory {

    /**
     * The actor is shown as the localized "You" when the feed was sent by the current user, and by
     * actorName otherwise. Any type not listed in the when gives an empty label.
     */
    override fun createDetailItem(context: Context, feed: Feed): ActionItem {
        val renderText = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
        val label = when (feed.type) {

            // Types 1220 and 1232 get their text from ChatCodeUtil in the MODULE_C form rather
            // than from a resource here.
            1220 -> ChatCodeUtil.formatChatCode(feed, ChatCodeUtil.MODULE_C)

            1232 -> ChatCodeUtil.formatChatCode(feed, ChatCodeUtil.MODULE_C)

            1227 -> {
                val dueDate = feed.transactionExpirationDate
                // A due date that falls today gets the fixed "due today" string. Any other date is
                // passed through formatDateOrTime with false and put into the "due on" string.
                if (DateTimeUtils.isToday(dueDate)) {
                    context.getString(StringRes.Meeting_Request_due_today_feed)
                } else {
                    context.getString(StringRes.Meeting_Request_due_on_feed, DateFormatUtils.formatDateOrTime(dueDate, false))
                }
            }

            1221 -> context.getString(StringRes.Meeting_Request_by_actor, renderText)

            // Three outcomes: an unstarted transaction names the actor, a started one names the
            // first step's actor, and a started one with no steps shows the no-steps text only
            // when transactionStatus is 30, with an empty label for any other status.
            1222 -> {
                if (feed.isTransactionUnstarted) {
                    context.getString(StringRes.Meeting_Request_not_started_by, renderText)
                } else {
                    val mems = feed.activityTransactionSteps
                    if (!mems.isNullOrEmpty()) {
                        // Only the first step's actor is named, even when the list holds several
                        // steps.
                        val mem = (mems[0] as TransactionStep).actor
                        // A placeholder member is shown with the generic placeholder label instead
                        // of a short name.
                        val memName = if (mem.isPlaceholder()) context.getString(StringRes.Placeholder_member) else UserNameUtil.shortName(mem)
                        context.getString(StringRes.Meeting_Request_assigned_to_member_feed, memName)
                    } else {
                        when (feed.transactionStatus) {
                            30 -> context.getString(StringRes.Meeting_Request_no_steps_feed)
                            else -> ""
                        }
                    }
                }
            }

            else -> ""
        }

        return SentActionItem(label)
    }

    /**
     * Gives an item with empty text whatever the feed or module.
     */
    override fun createManualCompleteItem(context: Context, feed: Feed, module: Int): ActionItem {
        return EmptyActionItem()
    }

    override fun createTransactionItem(context: Context, txn: Transaction): ActionItem {
        // An expiryDate of 0 or less counts as no expiry and gives "assigned to you". For example,
        // a positive expiry that falls before the end of today gives "expiring", while a later one
        // gives "assigned to you".
        return if (txn.expiryDate > 0 && DateTimeUtils.isBeforeEndOfToday(txn.expiryDate)) {
            ExpiryActionItem(context.getString(StringRes.Meeting_Request_expiring))
        } else {
            ExpiryActionItem(context.getString(StringRes.Meeting_Request_assigned_to_you))
        }
    }

    override fun createApprovalActionItem(ctx: Context, feed: Feed, action: ApprovalAction, module: Int): ActionItem {
        val txn = feed.transaction
        val actStr = if (feed.isSentFromMyself) {
            ctx.getString(StringRes.You)
        } else {
            feed.actorName
        }

        // MODULE_A uses the transaction title along with the actor. MODULE_B and MODULE_C use the
        // actor only, and any other module gives an empty label.
        val label = when (module) {
            ChatCodeUtil.MODULE_A -> ctx.getString(StringRes.Meeting_Request_action_with_title, actStr, txn.title)
            ChatCodeUtil.MODULE_B -> ctx.getString(StringRes.Meeting_Request_action, actStr)
            ChatCodeUtil.MODULE_C -> ctx.getString(StringRes.Meeting_Request_action_feed, actStr)
            else -> ""
        }

        return ModuleActionItem(label)
    }

    /**
     * A new handler is built on each call and bound to ctx and module; subtype plays no part.
     */
    override fun createHandler(ctx: Context, subtype: String?, module: Int): ActionHandler {
        return MeetingRequestHandler(ctx, module)
    }

    override fun createNotificationItem(ctx: Context, userNotification: UserNotification): ActionItem {
        // The item keeps the notification and context, so its text is worked out each time text is
        // read, not when the item is created.
        return ReminderTextItem(userNotification, ctx)
    }

    /**
     * Follows the same type rules as createDetailItem, but uses the MODULE_A strings, most of
     * which also carry txn.title.
     */
    override fun createTimelineItem(context: Context, feed: Feed): ActionItem {
        // The transaction is fetched up front because several branches below put its title into
        // the string.
        val txn = feed.transaction
        val renderText = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName

        val label = when (feed.type) {

            1220 -> ChatCodeUtil.formatChatCode(feed, ChatCodeUtil.MODULE_A)

            1232 -> ChatCodeUtil.formatChatCode(feed, ChatCodeUtil.MODULE_A)

            1227 -> {
                val dueDate = feed.transactionExpirationDate
                if (DateTimeUtils.isToday(dueDate)) {
                    context.getString(StringRes.Meeting_Request_due_today_with_title, txn.title)
                } else {
                    context.getString(StringRes.Meeting_Request_due_on_with_title, DateFormatUtils.formatDateOrTime(dueDate, false), txn.title)
                }
            }

            1222 -> {
                if (feed.isTransactionUnstarted) {
                    context.getString(StringRes.Meeting_Request_not_started_by, renderText)
                } else {
                    val mems = feed.activityTransactionSteps
                    if (!mems.isNullOrEmpty()) {
                        val mem = (mems[0] as TransactionStep).actor
                        val memName = if (mem.isPlaceholder()) context.getString(StringRes.Placeholder_member) else UserNameUtil.shortName(mem)
                        context.getString(StringRes.Meeting_Request_assigned_to_member_with_title, memName, txn.title)
                    } else {
                        when (feed.transactionStatus) {
                            30 -> context.getString(StringRes.Meeting_Request_no_steps_with_title, txn.title)
                            else -> ""
                        }
                    }
                }
            }

            // Type 1221 is handled here, in createAssignmentItem and in createDetailItem.
            1221 -> context.getString(StringRes.Meeting_Request_by_actor, renderText)

            else -> ""
        }

        return MeetingActionItem(label)
    }

    /**
     * Follows the same type rules as createDetailItem, but uses the MODULE_B strings, which carry
     * neither the title nor the feed wording.
     */
    override fun createAssignmentItem(context: Context, feed: Feed): ActionItem {
        val renderText = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
        val detail = when (feed.type) {

            1220 -> ChatCodeUtil.formatChatCode(feed, ChatCodeUtil.MODULE_B)

            1232 -> ChatCodeUtil.formatChatCode(feed, ChatCodeUtil.MODULE_B)

            1227 -> {
                val dueDate = feed.transactionExpirationDate
                if (DateTimeUtils.isToday(dueDate)) {
                    context.getString(StringRes.Meeting_Request_due_today)
                } else {
                    context.getString(StringRes.Meeting_Request_due_on, DateFormatUtils.formatDateOrTime(dueDate, false))
                }
            }

            1221 -> context.getString(StringRes.Meeting_Request_by_actor, renderText)

            1222 -> {
                if (feed.isTransactionUnstarted) {
                    context.getString(StringRes.Meeting_Request_not_started_by, renderText)
                } else {
                    val mems = feed.activityTransactionSteps
                    if (!mems.isNullOrEmpty()) {
                        val mem = (mems[0] as TransactionStep).actor
                        val memName = if (mem.isPlaceholder()) context.getString(StringRes.Placeholder_member) else UserNameUtil.shortName(mem)
                        context.getString(StringRes.Meeting_Request_assigned_to_member, memName)
                    } else {
                        when (feed.transactionStatus) {
                            30 -> context.getString(StringRes.Meeting_Request_no_steps)
                            else -> ""
                        }
                    }
                }
            }

            else -> ""
        }

        return ReminderActionItem(detail)
    }

    /**
     * Every subtype, including null, gets the same meta object.
     */
    override fun getActionMeta(subtype: String?): ActionMeta {
        return NoIconActionMeta()
    }

    private class NoIconActionMeta : ActionMeta {
        /**
         * Icon and label share the same resource id, whatever subtype was passed to getActionMeta.
         */
        override val iconRes: Int get() = ResourceIds.meeting_request
        override val labelRes: Int get() = ResourceIds.meeting_request
    }

    /**
     * Its text is always the empty string; it backs createManualCompleteItem.
     */
    private class EmptyActionItem : ActionItem {
        override val text: String get() = ""
    }

    /**
     * A plain text holder; each create method returns its own holder class, and this one comes
     * from createTimelineItem.
     */
    private class MeetingActionItem(override val text: String) : ActionItem

    /**
     * Each label is looked up through ctx on every read rather than stored. The module chosen at
     * creation decides moduleTitleRes.
     */
    private class MeetingRequestHandler(
        private val ctx: Context,
        private val module: Int,
    ) : ActionHandler {

        /**
         * Holds whatever setTxn or withTxn last passed in, null included; none of the labels below
         * read it.
         */
        private var txn: Transaction? = null

        override fun setTxn(txn: Transaction?) {
            this.txn = txn
        }

        /**
         * Gives the same string as typeName.
         */
        override val displayName: String get() = typeName

        override val typeName: String get() = ctx.getString(StringRes.Meeting_Request)

        override val newLabel: String get() = ctx.getString(StringRes.New_Meeting_Request)

        override val editLabel: String get() = ctx.getString(StringRes.edit_meeting_request)

        override val detailsLabel: String get() = ctx.getString(StringRes.Review_meeting_request_details)

        override val addDetailsLabel: String get() = ctx.getString(StringRes.Add_meeting_request_details)

        /**
         * Maps each module to its variant of the "assigned to member" string. For example,
         * MODULE_B maps to the variant without a title, and an unknown module gives 0.
         */
        override val moduleTitleRes: Int
            get() = if (module == ChatCodeUtil.MODULE_A) StringRes.Meeting_Request_assigned_to_member_with_title
            else if (module == ChatCodeUtil.MODULE_B) StringRes.Meeting_Request_assigned_to_member
            else if (module == ChatCodeUtil.MODULE_C) StringRes.Meeting_Request_assigned_to_member_feed
            else 0
    }

    /**
     * Holds the label from createApprovalActionItem.
     */
    private class ModuleActionItem(override val text: String) : ActionItem

    /**
     * Holds the label from createTransactionItem.
     */
    private class ExpiryActionItem(override val text: String) : ActionItem

    /**
     * Holds the label from createDetailItem.
     */
    private class SentActionItem(override val text: String) : ActionItem

    private class ReminderTextItem(
        private val userNotification: UserNotification,
        private val ctx: Context
    ) : ActionItem {
        /**
         * Each listed notification type code maps to its own string, and any other code gives an
         * empty string. Only the reminder-date case reads the notification's date, formatted as a
         * time of day.
         */
        override val text: String
            get() = when (userNotification.getNotificationType()) {
                "TRAM" -> ctx.getString(StringRes.Meeting_Request_assigned_to_you)
                "TREM" -> ctx.getString(StringRes.Meeting_Request_due_today)
                "TRADM" -> ctx.getString(StringRes.Meeting_Request_reminder_date, DateFormatUtils.formatTimeOfDay(userNotification.date))
                "TRBDM" -> ctx.getString(StringRes.Meeting_Request_due_soon)
                else -> ""
            }
    }

    /**
     * Holds the label from createAssignmentItem.
     */
    private class ReminderActionItem(override val text: String) : ActionItem
}

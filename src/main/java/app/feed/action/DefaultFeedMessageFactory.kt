/*
 * Builds the display text for transaction-based action items in feeds, notifications and activity
 * views, and supplies the icon metadata and icon loading that go with them. Each create method
 * wraps its input in a private ActionItem whose text getter picks a string resource from the feed
 * type code, the transaction subtype, step and status fields and, for some items, a ChatCodeUtil
 * module constant. The exact subtype "Jumio" has its own fixed strings; every other subtype takes
 * a type name from the handler that createHandler returns. Items that need a type name hold this
 * factory and call back into createHandler while building text. The only state kept between calls
 * is each handler's stored transaction and the two lazily created icon objects.
 */
package app.feed.action

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import app.config.ResourceIds
import app.config.StringRes
import app.user.ServerHost
import app.model.Transaction
import app.model.Feed
import app.model.UserNotification
import app.util.BinderActionUtil
import app.util.ChatCodeUtil
import app.util.DateFormatUtils
import app.util.DateTimeUtils
import app.util.UserNameUtil
import com.bumptech.glide.Glide
import icon.IconType

/**
 * Each create method returns a new item that holds the given context and input. No text is
 * computed at creation time, so a feed that changes after the item is created is read in its
 * current state when text is read.
 */
class DefaultFeedMessageFactory : ActionFactory {

    /**
     * Text for a transaction without a feed. It chooses between a due-today string and an
     * assigned-to-you string, and the generic variants take the title from TxnUtil as their format
     * argument.
     */
    private class TxnText(private val txn: Transaction, private val context: Context) :
        ActionItem {
        /**
         * The text is a getter with no backing field, so every read evaluates the date check and
         * calls getString again.
         */
        override val text: String get() {
            // True only when dueTime is positive and falls within today. A dueTime of 0 or less
            // always selects the assigned-to-you string, whatever today's date is.
            val passedDueDate = (txn.dueTime > 0 && DateTimeUtils.isWithinToday(txn.dueTime))
            // This is an exact, case-sensitive match. Any other value takes the generic branch.
            return if (txn.subType == "Jumio") {
                context.getString(if (passedDueDate) StringRes.jumio_due_today else StringRes.jumio_assigned_to_you)
            } else {
                context.getString(
                    if (passedDueDate) StringRes.type_due_today else StringRes.type_assigned_to_you,
                    TxnUtil.getTxnTitle(txn)
                )
            }
        }
    }

    /**
     * Maps a notification's type code to text. Each of the four known codes has one string for the
     * special subtype and one generic string. Unlike the feed-based items, the generic strings
     * take no type name.
     */
    private class NotificationText(
        private val userNotification: UserNotification,
        private val context: Context
    ) : ActionItem {

        override val text: String get() {
            // A type code not listed here yields an empty string rather than an exception, and the
            // subtype is never read for it.
            return when (userNotification.type) {
                "TRAM" -> {
                    when (userNotification.subType) {
                        "Jumio" -> context.getString(StringRes.jumio_assigned_to_you)
                        else -> context.getString(StringRes.action_assigned_to_you)
                    }
                }
                "TREM" -> {
                    when (userNotification.subType) {
                        "Jumio" -> context.getString(StringRes.jumio_due_today)
                        else -> context.getString(StringRes.action_due_today)
                    }
                }
                "TRADM" -> {
                    // The due time is formatted once, before the subtype split, so the special and
                    // generic due-at strings show the same time text.
                    val timeString = DateFormatUtils.formatDueTime(userNotification.dueTime)
                    when (userNotification.subType) {
                        "Jumio" -> context.getString(
                            StringRes.jumio_due_at,
                            timeString
                        )
                        else -> context.getString(StringRes.action_due_at, timeString)
                    }
                }
                "TRBDM" -> {
                    when (userNotification.subType) {
                        "Jumio" -> context.getString(StringRes.jumio_due_soon)
                        else -> context.getString(StringRes.action_due_soon)
                    }
                }
                else -> ""
            }
        }
    }

    /**
     * Timeline text, read from feed.transaction. Several of its messages also include the
     * transaction's own title. Feed codes not handled below, and branches that find nothing to
     * report, end at the final empty-string return.
     */
    private class TimelineText(
        private val feed: Feed,
        private val context: Context,
        private val factory: DefaultFeedMessageFactory
    ) :
        ActionItem {
        override val text: String get() {
            val txn = feed.transaction
            // The actor is resolved up front for every code. When the feed was sent by the current
            // user, the capitalised You string replaces the sender's name.
            val actor = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
            when (feed.type) {
                // Both codes share one path: ChatCodeUtil builds the whole message with the
                // timeline module constant, and no subtype check is made here.
                1220, 1232 -> {
                    return ChatCodeUtil.getAssignedActionFeedMsg(feed, ChatCodeUtil.TYPE_TIMELINE)
                }
                1222 -> {
                    // title is the transaction's own title and txnTitle is the value from TxnUtil.
                    // Both become "" when the transaction is null, and the generic strings below
                    // take both.
                    val title = txn?.title ?: ""
                    val txnTitle = txn?.let { TxnUtil.getTxnTitle(it) } ?: ""
                    if (txn.subType == "Jumio") {
                        // An unstarted transaction only reports who updated it. The step and
                        // status checks below are reached only after it has started.
                        if (feed.isTransactionUnstarted) {
                            return context.getString(
                                StringRes.updated_this_jumio,
                                actor
                            )
                        } else {
                            // Only the first step's assignee is named and later steps are ignored.
                            // For example, steps [A, B] where A is the current user give the
                            // lower-case you string. With no steps, status 30 selects the
                            // completed string; any other status returns "".
                            val ats = feed.steps
                            if (ats != null && ats.isNotEmpty()) {
                                val completer = ats[0].assignee
                                val completerName = when {
                                    completer.isMyself -> context.getString(StringRes.you)
                                    else -> UserNameUtil.getDisplayName(completer)
                                }
                                return context.getString(StringRes.jumio_assigned_to_user_with_title, completerName, title)
                            } else if (feed.transactionStatus == 30) {
                                return context.getString(StringRes.jumio_completed_with_title, title)
                            }
                            return ""
                        }
                    } else {
                        // For generic subtypes, the type name comes from the handler that
                        // createHandler picks for the subtype, after withTxn is given this
                        // transaction.
                        if (feed.isTransactionUnstarted) {
                            return context.getString(
                                StringRes.updated_this_type, actor,
                                factory.createHandler(context, txn.subType)
                                    .withTxn(txn)
                                    .typeName
                            )
                        } else {
                            val ats = feed.steps
                            if (ats != null && ats.isNotEmpty()) {
                                val completer = ats[0].assignee
                                val name = when {
                                    completer.isMyself -> context.getString(StringRes.you)
                                    else -> UserNameUtil.getDisplayName(completer)
                                }
                                // The format arguments are type title, assignee name, then
                                // transaction title, and they fill the resource's placeholders in
                                // that order.
                                return context.getString(StringRes.type_assigned_to_user_with_title, txnTitle, name, title)
                            } else if (feed.transactionStatus == 30) {
                                // With no steps and a status other than 30, this branch produces
                                // nothing and the getter ends at the final empty return.
                                return context.getString(StringRes.type_completed_with_title, txnTitle, title)
                            }
                        }
                    }
                }
                // Only the special subtype gets text for this code. Other subtypes fall through to
                // the empty string at the end.
                1221 -> {
                    if (txn.subType == "Jumio") {
                        return context.getString(StringRes.opened_transaction_Jumio, actor)
                    }
                }
                // Due-date text keyed on transactionExpirationDate. A date that is today gives a
                // due-today string; any other date is formatted without its time part. The inner
                // return leaves the getter directly, so the outer return only carries the generic
                // branch's value.
                1227 -> {
                    val subType = txn.subType
                    val title = txn.title
                    // getTxnTitle may return null, and "" then stands in so the format call still
                    // has all its arguments.
                    val txnTitle = TxnUtil.getTxnTitle(txn) ?: ""
                    val endTime = feed.transactionExpirationDate
                    return if (subType == "Jumio") {
                        return if (DateTimeUtils.isToday(endTime)) {
                            context.getString(
                                StringRes.jumio_due_today_with_title,
                                title
                            )
                        } else {
                            val endDate = DateFormatUtils.formatDate(endTime, false /* withTime */)
                            context.getString(
                                StringRes.jumio_due_on_with_title, endDate,
                                title
                            )
                        }
                    } else {
                        if (DateTimeUtils.isToday(endTime)) {
                            context.getString(
                                StringRes.type_due_today_with_title,
                                txnTitle, title
                            )
                        } else {
                            val endDate = DateFormatUtils.formatDate(endTime, false /* withTime */)
                            context.getString(
                                StringRes.type_due_on_with_title, txnTitle,
                                endDate, title
                            )
                        }
                    }
                }
            }
            // Shared fallback for unhandled feed codes and for branches above that produce no
            // message.
            return ""
        }
    }

    /**
     * Assignment-view text. Unlike the timeline variant, it reads the transaction through
     * TxnUtil.getTransactionFromFeed and treats it as nullable. A null transaction therefore makes
     * every subtype check fail, and generic strings are used.
     */
    private class AssignmentText(
        private val feed: Feed,
        private val context: Context,
        private val factory: DefaultFeedMessageFactory
    ) :
        ActionItem {
        override val text: String get() {
            // This value may be null. Every use below goes through the safe-call operator, so a
            // null result gives generic text instead of a crash.
            val txn = TxnUtil.getTransactionFromFeed(feed)
            when (feed.type) {
                1220, 1232 -> {
                    // Delegates the whole message to ChatCodeUtil, using the assignment module
                    // constant.
                    return ChatCodeUtil.getAssignedActionFeedMsg(feed, ChatCodeUtil.TYPE_ASSIGNMENT)
                }
                1227 -> {
                    val endTime = feed.transactionExpirationDate
                    return if (txn?.subType == "Jumio") {
                        if (DateTimeUtils.isToday(endTime)) {
                            context.getString(StringRes.jumio_due_today)
                        } else {
                            val time = DateFormatUtils.formatDate(endTime, false /* withTime */)
                            context.getString(StringRes.jumio_due_on, time)
                        }
                    } else {
                        if (DateTimeUtils.isToday(endTime)) {
                            // Generic due strings take the handler's type name. The due-on variant
                            // adds the formatted date as its second argument.
                            context.getString(
                                StringRes.type_due_today,
                                factory.createHandler(context, txn?.subType)
                                    .withTxn(txn)
                                    .typeName
                            )
                        } else {
                            val time = DateFormatUtils.formatDate(endTime, false /* withTime */)
                            context.getString(
                                StringRes.type_due_on,
                                factory.createHandler(context, txn?.subType)
                                    .withTxn(txn)
                                    .typeName, time
                            )
                        }
                    }
                }
                1221 -> {
                    // The subtype here comes from activityTransaction, not from txn. When
                    // activityTransaction is null, the generic opened string is used.
                    val actor = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
                    val activity = feed.activityTransaction
                    if (activity?.subType == "Jumio") {
                        return context.getString(StringRes.opened_transaction_Jumio, actor)
                    }
                    return context.getString(StringRes.opened_transaction, actor)
                }
                1222 -> {
                    // The checks run in a fixed order: unstarted, then status 40 (canceled
                    // strings), then step assignee, then status 30. A feed that is unstarted and
                    // also at status 40 therefore shows the updated text, not the canceled text.
                    if (feed.isTransactionUnstarted) {
                        val actor = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
                        return if (txn?.subType == "Jumio") {
                            context.getString(
                                StringRes.updated_this_jumio,
                                actor
                            )
                        } else {
                            context.getString(
                                StringRes.updated_this_type, actor,
                                factory.createHandler(context, txn?.subType)
                                    .withTxn(txn)
                                    .typeName
                            )
                        }
                    }
                    if (feed.transactionStatus == 40) {
                        return if (txn?.subType == "Jumio") {
                            context.getString(StringRes.jumio_canceled)
                        } else {
                            context.getString(
                                StringRes.type_canceled,
                                factory.createHandler(context, txn?.subType)
                                    .withTxn(txn)
                                    .typeName
                            )
                        }
                    }
                    // For the special subtype, a feed with no steps and a status other than 30 or
                    // 40 ends with an empty string inside this block.
                    val ats = feed.steps
                    if (txn?.subType == "Jumio") {
                        if (ats != null && ats.isNotEmpty()) {
                            val completer = ats[0].assignee
                            val completerName = when {
                                completer.isMyself -> context.getString(StringRes.you)
                                else -> UserNameUtil.getDisplayName(completer)
                            }
                            return context.getString(
                                StringRes.jumio_assigned_to_user,
                                completerName
                            )
                        } else if (feed.transactionStatus == 30) {
                            return context.getString(StringRes.jumio_completed)
                        }
                        return ""
                    } else {
                        // Generic branch: the first step's assignee is named after the type name.
                        // With no steps and a status other than 30, control leaves the when and
                        // reaches the final empty return.
                        if (ats != null && ats.isNotEmpty()) {
                            val completer = ats[0].assignee
                            val name = when {
                                completer.isMyself -> context.getString(StringRes.you)
                                else -> UserNameUtil.getDisplayName(completer)
                            }
                            return context.getString(
                                StringRes.type_assigned_to_user,
                                factory.createHandler(context, txn?.subType)
                                    .withTxn(txn)
                                    .typeName,
                                name
                            )
                        } else if (feed.transactionStatus == 30) {
                            return context.getString(
                                StringRes.type_completed,
                                factory.createHandler(context, txn?.subType)
                                    .withTxn(txn)
                                    .typeName
                            )
                        }
                    }
                }
                1331 -> {
                    // Only the ADD_STEP action produces text. TextUtils.equals accepts null, so a
                    // missing action falls through to the empty string.
                    if (TextUtils.equals(feed.workflowUpdateAction, "ADD_STEP")) {
                        val actor = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
                        // This match ignores case, while the == checks elsewhere in this class are
                        // case-sensitive.
                        if ("Jumio".equals(txn?.subType, ignoreCase = true)) {
                            return context.getString(
                                StringRes.added_jumio_step,
                                actor
                            )
                        }
                        return context.getString(
                            StringRes.added_type_step, actor,
                            factory.createHandler(context, txn?.subType)
                                .withTxn(txn)
                                .typeName
                        )
                    }
                }
            }
            // Reached for unlisted codes, for non-ADD_STEP workflow actions and for the generic
            // branch of code 1222 when nothing matched.
            return ""
        }
    }

    /**
     * Detail-activity text, using the resources whose names end in an underscore. Besides the
     * codes shared with the other views, it handles workflow codes 1331 and 1400. Any other code,
     * and any branch that produces nothing, returns an empty string.
     */
    private class UpdateText(
        private val feed: Feed,
        private val context: Context,
        private val factory: DefaultFeedMessageFactory
    ) : ActionItem {
        override val text: String get() {
            val txn = TxnUtil.getTransactionFromFeed(feed)
            when (feed.type) {
                1227 -> {
                    val endTime = feed.transactionExpirationDate
                    // A null txn fails this check, so its generic branch runs with the handler
                    // createHandler picks for a null subtype.
                    return if (txn?.subType == "Jumio") {
                        if (DateTimeUtils.isToday(endTime)) {
                            context.getString(StringRes.jumio_due_today_)
                        } else {
                            val time = DateFormatUtils.formatDate(endTime, false /* withTime */)
                            context.getString(StringRes.jumio_due_on_, time)
                        }
                    } else {
                        if (DateTimeUtils.isToday(endTime)) {
                            context.getString(
                                StringRes.type_due_today_,
                                factory.createHandler(context, txn?.subType)
                                    .withTxn(txn)
                                    .typeName
                            )
                        } else {
                            val time = DateFormatUtils.formatDate(endTime, false /* withTime */)
                            context.getString(
                                StringRes.type_due_on_,
                                factory.createHandler(context, txn?.subType)
                                    .withTxn(txn)
                                    .typeName, time
                            )
                        }
                    }
                }
                1220, 1232 -> {
                    // Delegates the whole message to ChatCodeUtil, using the detail-activity
                    // module constant.
                    return ChatCodeUtil.getAssignedActionFeedMsg(feed, ChatCodeUtil.TYPE_DETAIL_ACTIVITY)
                }
                1222 -> {
                    if (feed.isTransactionUnstarted) {
                        val actor = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
                        return if (txn?.subType == "Jumio") {
                            context.getString(StringRes.updated_this_jumio, actor)
                        } else {
                            context.getString(
                                StringRes.updated_this_type, actor,
                                factory.createHandler(context, txn?.subType)
                                    .withTxn(txn)
                                    .typeName
                            )
                        }
                    } else {
                        // Status 40 is checked only after the unstarted case, so an unstarted feed
                        // never shows the canceled text.
                        if (feed.transactionStatus == 40) {
                            return if (txn?.subType == "Jumio") {
                                context.getString(StringRes.jumio_canceled_)
                            } else {
                                context.getString(
                                    StringRes.type_canceled_, factory.createHandler(
                                        context,
                                        txn?.subType
                                    ).withTxn(txn).typeName
                                )
                            }
                        } else {
                            val steps = feed.steps
                            // When steps are present, the first step's assignee is named.
                            // Otherwise a completed message needs the TxnUtil transaction to be
                            // non-null with status 30. This reads txn.status, whereas the timeline
                            // and assignment views read feed.transactionStatus.
                            if (steps != null && steps.isNotEmpty()) {
                                val actor = steps[0].assignee
                                val name = when {
                                    actor.isMyself -> context.getString(StringRes.you)
                                    else -> UserNameUtil.getDisplayName(actor)
                                }
                                return if (txn?.subType == "Jumio") {
                                    context.getString(StringRes.jumio_assigned_to_user_, name)
                                } else {
                                    context.getString(
                                        StringRes.type_assigned_to_user_,
                                        factory.createHandler(
                                            context,
                                            txn?.subType
                                        ).withTxn(txn).typeName,
                                        name
                                    )
                                }
                            } else if (txn != null && txn.status == 30) {
                                return if (txn.subType == "Jumio") {
                                    context.getString(StringRes.jumio_completed_)
                                } else {
                                    context.getString(
                                        StringRes.type_completed_, factory.createHandler(
                                            context,
                                            txn.subType
                                        ).withTxn(txn).typeName
                                    )
                                }
                            }
                        }
                    }
                }
                1331 -> {
                    val action = feed.workflowUpdateAction
                    // Precondition: the workflow step entity must be a Transaction, or this
                    // cast throws. The Jumio check below reads this entity's subtype, while the
                    // type name still comes from the feed transaction `txn`.
                    val txnEntity = feed.workflowStep.entity as Transaction
                    // The actor is computed before the action is matched, so it is ready for both
                    // branches.
                    val actor = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
                    // Only UPDATE_STEP and ADD_STEP produce text. Any other value, including null,
                    // leaves the when unmatched and the getter returns "". Both branches test the
                    // step entity's subtype regardless of case, but take the type name from txn.
                    when (action) {
                        "UPDATE_STEP" -> {
                            return if ("Jumio".equals(txnEntity.subType, ignoreCase = true)) {
                                context.getString(StringRes.updated_this_jumio, actor)
                            } else {
                                context.getString(
                                    StringRes.updated_this_type, actor,
                                    factory.createHandler(context, txn?.subType)
                                        .withTxn(txn)
                                        .typeName
                                )
                            }
                        }
                        "ADD_STEP" -> {
                            return if ("Jumio".equals(txnEntity.subType, ignoreCase = true)) {
                                context.getString(StringRes.added_jumio_step_, actor)
                            } else {
                                context.getString(
                                    StringRes.added_type_step_, actor,
                                    factory.createHandler(context, txn?.subType)
                                        .withTxn(txn)
                                        .typeName
                                )
                            }
                        }
                    }
                }
                1400 -> {
                    // Subject and detail come from ChatCodeUtil. The generic string places them
                    // around the type name, in the order subject, type name, detail.
                    val subject = ChatCodeUtil.getFeedSubject(context, feed)
                    val detail = ChatCodeUtil.getFeedDetail(context, feed)
                    // falls back to the feed's transaction when the step holds none
                    val stepTxn = feed.workflowStep?.entity as? Transaction ?: txn
                    // Because as? binds tighter than ?:, stepTxn falls back to txn when
                    // workflowStep is null, when its entity is null, or when the entity is not a
                    // Transaction.
                    return if ("Jumio".equals(stepTxn?.subType, ignoreCase = true)) {
                        context.getString(StringRes.jumio_update_detail, subject, detail)
                    } else {
                        context.getString(
                            StringRes.type_update_detail,
                            subject,
                            factory.createHandler(context, txn?.subType)
                                .withTxn(txn)
                                .typeName,
                            detail
                        )
                    }
                }
            }
            return ""
        }
    }

    /**
     * Text for a manual-completion step log, chosen by subtype and module. It says who completed
     * the step and, when the step's assignee differs from the feed's actor, for whom it was
     * completed.
     */
    private class StatusText(
        private val feed: Feed,
        private val context: Context,
        private val module: Int,
        private val factory: DefaultFeedMessageFactory

    ) : ActionItem {
        override val text: String get() {
            // Only MANUAL_COMPLETE_ACTION is handled. A null stepLog, a null action or any other
            // action returns an empty string.
            when (feed.stepLog?.action) {
                "MANUAL_COMPLETE_ACTION" -> {
                    val txn = feed.transaction
                    val title = txn.title
                    val step = feed.step
                    val user = step?.assignee
                    // The lower-case you string is used only when the assignee exists and isMyself
                    // is true. A null assignee is passed on to getDisplayNameFor together with the
                    // meeting settings.
                    val assignee = when {
                        user?.isMyself == true -> context.getString(StringRes.you)
                        else -> UserNameUtil.getDisplayNameFor(user, feed.meetingSettings)
                    }
                    val feedActor = feed.actor
                    val actor = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
                    if (txn.subType == "Jumio") {
                        return when (module) {
                            ChatCodeUtil.TYPE_TIMELINE -> {
                                // user and feedActor are compared with ==, which calls equals.
                                // When both are null they count as equal, and the shorter
                                // self-completed string is chosen.
                                if (user == feedActor) {
                                    context.getString(StringRes.jumio_manually_completed_with_title, actor, title)
                                } else {
                                    context.getString(
                                        StringRes.jumio_manually_completed_for_user_with_title,
                                        actor,
                                        assignee,
                                        title
                                    )
                                }
                            }
                            // Assignment-module strings omit the title. The detail-activity branch
                            // below picks the same way, using a when on user with feedActor as the
                            // matching case.
                            ChatCodeUtil.TYPE_ASSIGNMENT -> {
                                if (user == feedActor) {
                                    context.getString(StringRes.jumio_manually_completed, actor)
                                } else {
                                    context.getString(
                                        StringRes.jumio_manually_completed_for_user,
                                        actor,
                                        assignee
                                    )
                                }
                            }
                            ChatCodeUtil.TYPE_DETAIL_ACTIVITY -> {
                                when (user) {
                                    feedActor -> context.getString(
                                        StringRes.jumio_manually_completed_,
                                        actor
                                    )
                                    else -> context.getString(
                                        StringRes.jumio_manually_completed_for_user_,
                                        actor,
                                        assignee
                                    )
                                }
                            }
                            else -> ""
                        }
                    } else {
                        // This local shadows the factory property. From here on, factory is the
                        // handler for the transaction, and factory.typeName reads that handler's
                        // type name.
                        val factory =
                            factory.createHandler(context, txn.subType).withTxn(txn)
                        // A module value other than the three ChatCodeUtil constants yields an
                        // empty string.
                        return when (module) {
                            ChatCodeUtil.TYPE_TIMELINE -> {
                                when (user) {
                                    feedActor -> context.getString(
                                        StringRes.type_manually_completed_with_title,
                                        actor,
                                        factory.typeName,
                                        title
                                    )
                                    else -> context.getString(
                                        StringRes.type_manually_completed_for_user_with_title,
                                        actor,
                                        factory.typeName,
                                        assignee,
                                        title
                                    )
                                }
                            }
                            ChatCodeUtil.TYPE_ASSIGNMENT -> {
                                when (user) {
                                    feedActor -> context.getString(
                                        StringRes.type_manually_completed,
                                        actor,
                                        factory.typeName
                                    )
                                    else -> context.getString(
                                        StringRes.type_manually_completed_for_user,
                                        actor,
                                        factory.typeName,
                                        assignee
                                    )
                                }
                            }
                            ChatCodeUtil.TYPE_DETAIL_ACTIVITY -> {
                                if (user == feedActor) {
                                    context.getString(
                                        StringRes.type_manually_completed_, actor,
                                        factory.typeName
                                    )
                                } else {
                                    context.getString(
                                        StringRes.type_manually_completed_for_user_, actor,
                                        factory.typeName,
                                        assignee
                                    )
                                }
                            }
                            else -> ""
                        }

                    }
                }
            }
            return ""
        }
    }

    /**
     * Text for an approval action on a transaction. For the special subtype, only action.type and
     * the module matter. For other subtypes, the status of the first step of
     * feed.activityTransaction picks between completed and pending strings, and action is not
     * read.
     */
    private class ActionText(
        private val feed: Feed,
        private val context: Context,
        private val module: Int,
        private val action: Transaction.ApprovalAction,
        private val factory: DefaultFeedMessageFactory
    ) : ActionItem {

        override val text: String get() {
            val txn = feed.transaction
            val title = txn.title
            val actor = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
            if (txn.subType == "Jumio") {
                when (module) {
                    ChatCodeUtil.TYPE_TIMELINE -> {
                        // ACTION_TYPE_START_VERIFICATION has its own string. Every other action
                        // type shares the action-taken string.
                        return when (action.type) {
                            "ACTION_TYPE_START_VERIFICATION" -> {
                                context.getString(
                                    StringRes.jumio_verification_started_with_title,
                                    actor,
                                    title
                                )
                            }
                            else -> {
                                context.getString(StringRes.jumio_action_taken_with_title, actor, title)
                            }
                        }
                    }
                    ChatCodeUtil.TYPE_ASSIGNMENT -> {
                        return when (action.type) {
                            "ACTION_TYPE_START_VERIFICATION" -> {
                                context.getString(StringRes.jumio_verification_started, actor)
                            }
                            else -> {
                                context.getString(
                                    StringRes.jumio_action_taken,
                                    actor
                                )
                            }
                        }
                    }
                    ChatCodeUtil.TYPE_DETAIL_ACTIVITY -> {
                        return when (action.type) {
                            "ACTION_TYPE_START_VERIFICATION" -> {
                                context.getString(
                                    StringRes.jumio_verification_started_,
                                    actor
                                )
                            }
                            else -> {
                                context.getString(
                                    StringRes.jumio_action_taken_,
                                    actor
                                )
                            }
                        }
                    }
                    else -> return ""
                }
            } else {
                val factory =
                    factory.createHandler(context, txn.subType).withTxn(txn)
                // The type name comes from the handler created for the transaction's subtype and
                // is given the transaction through withTxn.
                val actionName = factory.typeName
                val activity = feed.activityTransaction
                val steps = activity?.steps
                // A missing activity, null steps or an empty list give status 0. Like any status
                // other than 20 or 30, that yields "" in every module. For example, a first-step
                // status of 20 in the assignment module gives type_action_pending with actor and
                // type name.
                val status = if (steps != null && steps.isNotEmpty()) {
                    steps[0].status
                } else {
                    0
                }
                when (module) {
                    ChatCodeUtil.TYPE_TIMELINE -> {
                        return when (status) {
                            30 -> context.getString(
                                StringRes.type_action_completed_with_title,
                                actor,
                                actionName,
                                title
                            )
                            20 -> context.getString(
                                StringRes.type_action_pending_with_title,
                                actor,
                                actionName,
                                title
                            )
                            else -> ""
                        }
                    }
                    ChatCodeUtil.TYPE_ASSIGNMENT -> {
                        return when (status) {
                            30 -> context.getString(
                                StringRes.type_action_completed,
                                actor,
                                actionName
                            )
                            20 -> context.getString(
                                StringRes.type_action_pending,
                                actor,
                                actionName
                            )
                            else -> ""
                        }
                    }
                    ChatCodeUtil.TYPE_DETAIL_ACTIVITY -> {
                        return when (status) {
                            30 -> context.getString(
                                StringRes.type_action_completed_,
                                actor,
                                actionName
                            )
                            20 -> context.getString(
                                StringRes.type_action_pending_,
                                actor,
                                actionName
                            )
                            else -> ""
                        }
                    }
                    else -> return ""
                }
            }
        }
    }

    /**
     * Handler that createHandler returns for the exact special subtype. Every label comes from a
     * fixed string resource, so editLabel, displayName, typeName and newLabel do not vary with the
     * transaction.
     */
    private class JumioEditor(
        private val context: Context,
        private val subtype: String?,
        private val module: Int
    ) : ActionHandler {

        private var txn: Transaction? = null

        override fun setTxn(txn: Transaction?) { this.txn = txn }

        /**
         * Wraps the fixed type name in the shared new-item title string.
         */
        override val newLabel get() = context.getString(StringRes.action_editor_new_title, typeName)

        override val moduleTitleRes: Int
            get() {
                // The result stays 0 unless subtype is the special value and module is one of the
                // three ChatCodeUtil constants. Since createHandler only builds this class for
                // that subtype, the module alone decides the result in practice.
                var res = 0
                if (subtype == "Jumio") {
                    when (module) {
                        ChatCodeUtil.TYPE_TIMELINE -> res = StringRes.jumio_assigned_to_user_with_title
                        ChatCodeUtil.TYPE_ASSIGNMENT -> res = StringRes.jumio_assigned_to_user
                        ChatCodeUtil.TYPE_DETAIL_ACTIVITY -> res = StringRes.jumio_assigned_to_user_
                    }
                }
                return res
            }

        override val editLabel: String
            get() = context.getString(StringRes.edit_jumio)

        override val displayName: String
            get() = context.getString(StringRes.jumio_short)

        override val detailsLabel: String
            get() = context.getString(StringRes.review_jumio_details)

        val description: String
            get() = context.getString(StringRes.Jumio_Identity_Verification)

        override val typeName: String
            get() = context.getString(StringRes.jumio_app_name)

        override val addDetailsLabel: String
            get() = context.getString(StringRes.add_jumio_details)
    }

    /**
     * Handler for every non-Jumio subtype. description and addDetailsLabel are always empty.
     */
    private class GenericTypeEditor(
        private val context: Context,
        private val module: Int
    ) : ActionHandler {

        private var txn: Transaction? = null

        /**
         * setTxn replaces the stored transaction. Passing null clears it, which sends typeName
         * back to the plain Transaction string.
         */
        override fun setTxn(txn: Transaction?) { this.txn = txn }

        override val newLabel get() = context.getString(StringRes.action_editor_new_title, typeName)

        override val moduleTitleRes: Int
            get() {
                // Unlike the special handler, this result does not depend on the subtype. An
                // unknown module gives 0.
                return when (module) {
                    ChatCodeUtil.TYPE_TIMELINE -> StringRes.type_assigned_to_user_with_title
                    ChatCodeUtil.TYPE_ASSIGNMENT -> StringRes.type_assigned_to_user
                    ChatCodeUtil.TYPE_DETAIL_ACTIVITY -> StringRes.type_assigned_to_user_
                    else -> 0
                }
            }

        override val editLabel: String
            get() = context.getString(StringRes.edit_type, typeName)

        override val displayName: String
            get() = typeName

        override val detailsLabel: String
            get() = context.getString(StringRes.review_type_details, typeName)

        val description: String
            get() = ""

        /**
         * Derived from the transaction title once withTxn has set txn; before that it is the plain
         * Transaction string. editLabel, displayName and detailsLabel are built from it, so they
         * change once txn is set.
         */
        override val typeName: String
            get() = txn?.let { TxnUtil.getTxnTitle(it) } ?: context.getString(StringRes.Transaction)

        override val addDetailsLabel: String
            get() = ""
    }

    /**
     * Returns a new StatusText on each call. The module passed here chooses between the timeline,
     * assignment and detail-activity wording.
     */
    override fun createManualCompleteItem(context: Context, feed: Feed, module: Int): ActionItem {
        return StatusText(feed, context, module, this)
    }

    override fun createDetailItem(context: Context, feed: Feed): ActionItem {
        return UpdateText(feed, context, this)
    }

    /**
     * TxnText is the only feed-independent item, and it is given no factory because it never needs
     * a handler.
     */
    override fun createTransactionItem(context: Context, txn: Transaction): ActionItem {
        return TxnText(txn, context)
    }

    /**
     * Exact match on the special subtype; anything else, including null, gets GenericTypeEditor.
     * Each call creates a new handler, so a transaction stored through one handler is not seen by
     * another.
     */
    override fun createHandler(context: Context, subtype: String?, module: Int): ActionHandler {
        return if (subtype == "Jumio") {
            JumioEditor(context, subtype, module)
        } else {
            GenericTypeEditor(context, module)
        }
    }

    /**
     * Returns one of two lazily created instances held by this factory, so repeated calls for the
     * same kind of subtype return the same object.
     */
    override fun getActionMeta(subtype: String?): ActionMeta {
        return if (subtype == "Jumio") {
            jumioIcon
        } else {
            defaultIcon
        }
    }

    override fun createApprovalActionItem(
        context: Context,
        feed: Feed,
        action: Transaction.ApprovalAction,
        module: Int
    ): ActionItem {
        // The constructor argument order differs from this method's parameter order: module comes
        // before action.
        return ActionText(feed, context, module, action, this)
    }

    override fun createNotificationItem(context: Context, userNotification: UserNotification): ActionItem {
        return NotificationText(userNotification, context)
    }

    override fun createTimelineItem(context: Context, feed: Feed): ActionItem {
        return TimelineText(feed, context, this)
    }

    override fun createAssignmentItem(context: Context, feed: Feed): ActionItem {
        return AssignmentText(feed, context, this)
    }

    /**
     * Created on the first getActionMeta call for the special subtype and reused after that.
     * defaultIcon follows the same pattern but is publicly readable.
     */
    private val jumioIcon: JumioIcon by lazy { JumioIcon() }
    val defaultIcon: ActionMeta by lazy { DefaultIcon() }

    private class JumioIcon : ActionMeta {
        override val iconRes: Int
            get() {
                return ResourceIds.ic_jumio_action
            }
        override val labelRes: Int
            get() {
                return ResourceIds.ic_jumio_action
            }
    }

    private class DefaultIcon : ActionMeta {
        override val iconRes: Int
            get() {
                return ResourceIds.ic_default_action
            }
        override val labelRes: Int
            get() {
                return ResourceIds.ic_default_action
            }
    }

    companion object IconLoader {
        @JvmStatic
        fun isIntegration(txn: Transaction?): Boolean {
            return when {
                txn?.subType == "Integration" -> true
                else -> false
            }
        }

        @JvmStatic
        fun loadIcon(
            context: Context,
            txn: Transaction,
            view: ImageView,
            iconType: IconType
        ) {
            // The special subtype uses a local resource that is set immediately, and the method
            // returns before any network address is built.
            if (txn.subType == "Jumio") {
                view.setImageResource(BinderActionUtil.getTransactionTypeIcon(txn))
                return
            }
            // The logo address is built from the domain held by the ServerHost singleton
            // plus the transaction's app id.
            val domain =
                ServerHost.getInstance().getDomain()

            // The app id from TxnUtil is inserted into the logo path by plain string
            // concatenation.
            val appLogo = "https://$domain/integration/framework/v1/apps/" +
                    TxnUtil.getAppId(txn) + "/logo"

            // Only ACTION_ICON starts a load. Any other icon type leaves the view as it was.
            when (iconType) {
                IconType.ACTION_ICON -> {
                    // The subtype's icon resource from TransactionFormatter serves as both the
                    // placeholder and the error image, so a failed download shows the same icon as
                    // the loading state.
                    val drawable = TransactionFormatter.factoryForType(78)
                        .forSubType(txn.subType).iconRes

                    // Glide loads the image asynchronously and sets it on the view when ready. The
                    // request is tied to the lifecycle of the given context.
                    Glide.with(context)
                        .load(appLogo)
                        .placeholder(drawable)
                        .error(drawable)
                        .into(view)
                }
                else -> {}
            }
        }
    }
}

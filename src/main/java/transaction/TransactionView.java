package transaction;

import app.action.FeedView;
import app.action.FlowView;
import app.model.Binder2;
import app.model.Transaction;
import app.model.UserBinder;
import app.contacts.ContactItem;
import app.schedule.ActionDetailsModel;
import app.schedule.AttachmentItem;
import app.schedule.ScheduledUser;

import java.util.List;

/**
 * This Interface is contracted with views, and it's the model specific interface of mvp.
 */
public interface TransactionView extends FeedView, FlowView {
    /**
     * Receives only type 0 attachments whose original file still exists; the list may be empty.
     */
    void showFlowAttachments(List<Binder2> attachments);

    /**
     * Shown when setTimestamp, submitStep or submitStepWithResult gets a 409 conflict.
     */
    void showConflictError();

    void showTransaction(Transaction tx);

    void refreshView2();

    void showStepsSubmitted(List<Transaction.TransactionStep> steps);

    void showStepsAssigned(List<Transaction.TransactionStep> steps);

    void showStepsReordered(List<Transaction.TransactionStep> steps);

    /**
     * pageIds may be null when the event carries no data.
     */
    void onSubscribedIdsChanged(List<Long> pageIds);

    void onUnsubscribedIds(List<Long> pageIds);

    /**
     * A meeting request's details: scheduledUsers are the people's meets in the window (null while
     * not queried), meet the scheduled meet (status 30), members who take part; availabilityLoaded
     * says the availability query is done.
     */
    void showRequestInfo(ActionDetailsModel details, List<ScheduledUser> scheduledUsers, UserBinder meet, boolean meetCanceled, boolean notMember, List<ContactItem<?>> members, boolean availabilityLoaded);

    void onDetailsLoaded(ActionDetailsModel action, List<AttachmentItem> recentlyAttachments, UserBinder selfUserBinder, boolean isFlowEnabled, boolean isPublicView, List<ContactItem> ownerItems, boolean isGroupAdmin);
}

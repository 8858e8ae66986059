package com.belrazo.binder.ui.flow.transaction.detail;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.ActionTemplate;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.List;

import adapter.ItemAdapter;
import app.contacts.ContactItem;
import app.model.Attendee;
import app.model.BinderMember;
import app.model.BinderTransaction;
import app.model.Transaction;
import app.model.WorkflowStep;
import entity.Reference;
import res.Ids;
import res.Layouts;
import res.Strings;
import transaction.TransactionViewHolder;
import meetrequest.DetailItem;
import meetrequest.MeetRequestDetails;

/**
 * The header of a transaction's details screen: the current step's assignees and buttons, the
 * due date, the description and the attachments. Subclasses decide how each part looks for their
 * kind of action; this binds the transaction's parts in order and keeps the state of an action the
 * user started (the step, the button, the action) until the step's new status comes back.
 */
public class TransactionV3ViewHolder extends RecyclerView.ViewHolder {

    protected final Context mContext;
    protected Activity mActivity;
    protected BinderTransaction mBaseObject;
    protected final ItemAdapter.OnItemClickListener mItemClickListener;
    protected final TransactionViewHolder.Listener mTransactionButtonActionsListener;
    protected final boolean isFromTransactionOverview;
    /** 100/101 previews of a template with roles, 102 the live transaction. */
    protected int mWorkflowPreviewType = 102;
    /** While false the step buttons are drawn disabled (read-only binder, external mode). */
    protected boolean mEnable = true;

    /** Set once the user pressed a step button, until the step's result has been shown. */
    protected boolean assignedAction;
    protected Transaction.TransactionStep mDoActionStep;
    protected Transaction.ApprovalAction selectedActionItem;
    protected View mDoActionView;

    protected final View actionsContainer;
    protected final LinearLayout actionsView;
    protected final TextView actionPromptView;
    protected final TextView statusView;
    protected final ProcessingView processingView;
    protected final View attachmentsSection;
    protected final LinearLayout transactionAttachmentsContainer;
    protected final TextView transactionPrivateMessagesContainer;
    protected final LinearLayout assigneesContainer;

    private boolean startPending;

    public TransactionV3ViewHolder(Context context, View itemView, ItemAdapter.OnItemClickListener onItemClickListener,
                                   TransactionViewHolder.Listener transactionButtonActionsListener, boolean isFromOverView) {
        super(itemView);
        this.mContext = context;
        this.mItemClickListener = onItemClickListener;
        this.mTransactionButtonActionsListener = transactionButtonActionsListener;
        this.isFromTransactionOverview = isFromOverView;
        actionsContainer = itemView.findViewById(Ids.layout_actions_container);
        actionsView = itemView.findViewById(Ids.layout_actions);
        actionPromptView = itemView.findViewById(Ids.tv_action_prompt);
        statusView = itemView.findViewById(Ids.tv_action_status);
        processingView = itemView.findViewById(Ids.pv_processing);
        attachmentsSection = itemView.findViewById(Ids.layout_attachments_section);
        transactionAttachmentsContainer = itemView.findViewById(Ids.layout_transaction_attachments);
        transactionPrivateMessagesContainer = itemView.findViewById(Ids.tv_private_message);
        assigneesContainer = itemView.findViewById(Ids.layout_assignees);
    }

    /** The screen the header lives in: its activity hosts the pickers the header opens. */
    public void attach(Fragment fragment) {
        mActivity = fragment.getActivity();
    }

    public void bind(BinderTransaction transaction) {
        mBaseObject = transaction;
        onBindViewHolder(getBindingAdapterPosition());
    }

    public void setEnabled(boolean enable) {
        mEnable = enable;
    }

    public void refresh() {
        if (mBaseObject != null) {
            onBindViewHolder(getBindingAdapterPosition());
        }
    }

    public void updateViews() {
        refresh();
    }

    public void onTransactionUpdated(BinderTransaction transaction) {
        bind(transaction);
    }

    /** A DocuSign start waits for the user to connect their account first. */
    public boolean isStartPending() {
        return startPending;
    }

    public void setStartPending(boolean startPending) {
        this.startPending = startPending;
    }

    /** The start of the signing was sent: the spinner stops and the header shows the new state. */
    public void onStartEventEmitted() {
        if (processingView != null) {
            processingView.stopProcessing();
        }
        refresh();
    }

    /**
     * A meeting request's details: each "label: value" line is listed under the description
     * (participants are shown by the subclass).
     */
    public void updateDetails(MeetRequestDetails details, List<DetailItem> items,
                              ActionTemplate template, boolean canEditTemplate,
                              boolean isExternal, List<ContactItem<?>> participants, boolean canViewParticipants) {
        LinearLayout detailsList = itemView.findViewById(Ids.layout_detail_items);
        if (detailsList == null) {
            return;
        }
        detailsList.removeAllViews();
        if (items != null) {
            for (DetailItem item : items) {
                TextView row = new TextView(mContext);
                row.setText(item.toString());
                detailsList.addView(row);
            }
        }
        detailsList.setVisibility(items == null || items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The status of the step the header is about: the workflow step's, else the transaction's. */
    public int getStepStatus() {
        if (mBaseObject == null) {
            return 0;
        }
        WorkflowStep workflowStep = mBaseObject.getWorkflowStep();
        return workflowStep != null ? workflowStep.getStatus() : mBaseObject.getStatus();
    }

    /**
     * The step the current user acts on: their first step not yet done whose turn has come (no
     * step ordered before it still to act), else the current step.
     */
    protected Transaction.TransactionStep findActionStep() {
        Transaction.TransactionStep current = mBaseObject.getCurrentStep();
        for (Transaction.TransactionStep step : mBaseObject.getSteps()) {
            BinderMember assignee = step.getAssignee();
            if (!step.isCompleted() && assignee != null && assignee.isMyself()
                    && step.getOrderNumber() <= current.getOrderNumber()) {
                return step;
            }
        }
        return mBaseObject.getCurrentStep();
    }

    /** Binds every part of the transaction, in the order the header shows them. */
    public void onBindViewHolder(int position) {
        if (mBaseObject == null) {
            return;
        }
        updateDueDate();
        updateDescription();
        bindAssignees();
        Transaction.TransactionStep step = findActionStep();
        if (step != null) {
            BinderMember assignee = step.getAssignee();
            boolean hasDoAction = !step.isCompleted() && assignee != null && assignee.isMyself()
                    && mBaseObject.getStatus() < 30 && !isCurrentStepEnded();
            updateActionButtons(mBaseObject, step, hasDoAction);
            updateStepStatus(View.GONE, step);
        } else if (actionsContainer != null) {
            actionsContainer.setVisibility(View.GONE);
        }
        setTransactionAttachment(Reference.of(mBaseObject.getReferences()));
    }

    private void bindAssignees() {
        if (assigneesContainer == null) {
            return;
        }
        assigneesContainer.removeAllViews();
        for (Transaction.TransactionStep step : mBaseObject.getSteps()) {
            BinderMember member = step.getAssignee();
            if (member == null) {
                continue;
            }
            View row = LayoutInflater.from(mContext).inflate(Layouts.item_action_assignee, assigneesContainer, false);
            Attendee attendee = new Attendee(member.getObjectId(), member.getItemId());
            bindAssignee(attendee, row.findViewById(Ids.cover_assignee), row.findViewById(Ids.tv_assignee_name),
                    row.findViewById(Ids.tv_assignee_me), row.findViewById(Ids.iv_assignee_external));
            ((TextView) row.findViewById(Ids.assignee_info)).setText(step.getStatus() >= 20 ? stepStatusText(step) : "");
            assigneesContainer.addView(row);
        }
    }

    /** What a step acted on reads: declined (status 30), else approved, acknowledged or completed by the action's type. */
    private String stepStatusText(Transaction.TransactionStep step) {
        int type = mBaseObject == null ? 0 : mBaseObject.getType();
        return mContext.getString(step.getStatus() == 30 ? Strings.declined
                : type == 10 ? Strings.approved : type == 20 ? Strings.acknowledged : Strings.completed);
    }

    public void bindAssignee(@NonNull Attendee assignee, MXCoverView avatarView, TextView nameView, TextView meView,
                             ImageView externalIv) {
        nameView.setText(assignee.getName());
        meView.setVisibility(assignee.isMyself() ? View.VISIBLE : View.GONE);
        externalIv.setVisibility(View.GONE);
    }

    public void updateDueDate() {
        if (actionPromptView != null) {
            actionPromptView.setVisibility(mBaseObject.getDueDate() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void updateDescription() {
        if (transactionPrivateMessagesContainer != null) {
            String description = mBaseObject.getDescription();
            transactionPrivateMessagesContainer.setText(description);
            transactionPrivateMessagesContainer.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /** One button per action of the step; a press goes through onActionClick. */
    public void updateActionButtons(Transaction transaction, Transaction.TransactionStep step, boolean hasDoAction) {
        if (actionsView == null) {
            return;
        }
        actionsView.removeAllViews();
        List<Transaction.ApprovalAction> actions = step.getActions();
        for (Transaction.ApprovalAction action : actions) {
            Button button = new Button(mContext);
            button.setText(action.getLabel());
            button.setEnabled(hasDoAction && mEnable);
            button.setOnClickListener(v -> onActionClick(button, transaction, step, action));
            actionsView.addView(button);
        }
        if (actionsContainer != null) {
            actionsContainer.setVisibility(actions.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void onActionClick(Button button, Transaction transaction, Transaction.TransactionStep step,
                              Transaction.ApprovalAction action) {
        mDoActionStep = step;
        selectedActionItem = action;
        mDoActionView = button;
        assignedAction = true;
        if (mTransactionButtonActionsListener != null) {
            mTransactionButtonActionsListener.onDoAction(step, action, 20, null, null);
        }
    }

    /** Whether all steps act together (one group): the step statuses are shown as one. */
    public boolean isSingleStepGroup() {
        return true;
    }

    /**
     * Shows the step's status badge once it is acted on (status 20: approved, acknowledged or
     * completed by the action's type; 30: declined), and hides the buttons; while the step is
     * open the buttons stay.
     */
    public void updateStepStatus(int animatedProgressBarVisibility, Transaction.TransactionStep stepItem) {
        if (processingView != null) {
            processingView.setVisibility(animatedProgressBarVisibility);
        }
        if (statusView == null || stepItem == null) {
            return;
        }
        if (stepItem.getStatus() >= 20) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(stepStatusText(stepItem));
            if (actionsView != null) {
                actionsView.setVisibility(View.GONE);
            }
        } else {
            statusView.setVisibility(View.GONE);
            if (actionsView != null) {
                actionsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Whether the workflow step of the transaction has ended. */
    public boolean isCurrentStepEnded() {
        return false;
    }

    public void setTransactionAttachment(List<Reference> attachments) {
        if (transactionAttachmentsContainer == null) {
            return;
        }
        transactionAttachmentsContainer.removeAllViews();
        for (Reference reference : attachments) {
            addAttachmentView(reference);
        }
        if (attachmentsSection != null) {
            attachmentsSection.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void addAttachmentView(Reference reference) {
        TextView row = new TextView(mContext);
        List<Object> objects = reference.getObjects();
        row.setText(objects.isEmpty() ? "" : String.valueOf(objects.get(0)));
        transactionAttachmentsContainer.addView(row);
    }

}

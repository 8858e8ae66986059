package com.belrazo.binder.ui.flow.transaction.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BaseObject;
import com.belrazo.binder.ui.action.ActionDetailsCallback;
import com.belrazo.binder.ui.action.ActionFlowCallback;
import com.belrazo.binder.ui.flow.transaction.TransactionContract;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.List;

import adapter.ItemAdapter;
import app.contacts.ContactItem;
import app.filelist.FileItem;
import app.links.DialogUtils;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.Binder2;
import app.model.BinderFile;
import app.model.BinderFlow;
import app.model.BinderMember;
import app.model.BinderTransaction;
import app.model.BinderUser;
import app.model.Feed;
import app.model.Flow;
import app.model.Item;
import app.model.Room;
import app.model.SigningRequest;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.WorkflowStep;
import app.schedule.ActionDetailsModel;
import app.schedule.AttachmentItem;
import app.schedule.ScheduledUser;
import base.BaseFragment;
import model.BinderTag;
import model.FeedActivity;
import res.Ids;
import res.Layouts;
import res.Strings;
import transaction.TransactionViewHolder;
import todo.PickerListener;
import utils.ActionUtils;

/**
 * A transaction's details screen: a toolbar over a list whose header (made by the subclass in
 * createViewHolder) shows the transaction. The screen is opened with the transaction's board
 * ("binder_id") and id ("flow_id"); the first commit's transaction presenter loads them and tells
 * the screen every change, and the header's buttons come back here to be carried out.
 */
public abstract class TransactionV3Fragment extends BaseFragment implements TransactionContract.View,
        ItemAdapter.OnItemClickListener, TransactionViewHolder.Listener, PickerListener {

    protected TransactionContract.PresenterImpl mPresenter;
    protected BinderTransaction mBaseObject;
    protected Room mBinderObject;
    protected WorkflowStep workflowStep;
    protected String binderId;
    protected TransactionV3ViewHolder mViewHolder;
    protected MaterialToolbar mToolbar;
    protected RecyclerView mRecyclerView;
    protected ItemAdapter adapter;
    /** The header's view, as createViewHolder inflated it. */
    protected View convertView;

    /** Makes the header that shows the transaction. */
    public abstract TransactionV3ViewHolder createViewHolder();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        binderId = args.getString("binder_id");
        String transactionId = args.getString("flow_id");
        if (binderId != null && transactionId != null) {
            mBaseObject = new BinderTransaction(binderId, transactionId);
        }
        mBinderObject = binderId != null ? new Room(binderId) : null;
        mPresenter = new TransactionContract.PresenterImpl();
        if (mBaseObject != null) {
            mPresenter.setBaseObject(mBaseObject);
            mPresenter.initBinder(new Flow(binderId, transactionId));
        }
        mPresenter.attachView(this);
        if (mBaseObject != null) {
            // the presenter's session listens to this transaction (its steps and attachments)
            mPresenter.refreshTransaction();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(Layouts.fragment_transaction_v3, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(Ids.rv_transaction_details);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ItemAdapter(new ItemAdapter.HeaderFactory() {
            @Override
            public RecyclerView.ViewHolder createHeader(ViewGroup parent) {
                return createViewHolder();
            }

            @Override
            public void bindHeader(RecyclerView.ViewHolder holder) {
                if (mBaseObject != null) {
                    ((TransactionV3ViewHolder) holder).bind(mBaseObject);
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
        if (mBaseObject != null && !isMockedObject()) {
            mPresenter.loadTransaction(binderId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.destroy();
        }
    }

    public View findViewById(int id) {
        View root = getView();
        return root != null ? root.findViewById(id) : null;
    }

    /** A step of a workflow whose transaction isn't created yet (a template preview). */
    public boolean isMockedObject() {
        return mBaseObject != null && mBaseObject.isMocked();
    }

    public boolean isExternalMode() {
        return mBinderObject != null && mBinderObject.isExternal();
    }

    /** Whether the transaction has something to show beyond its title: steps or attachments. */
    public boolean hasContent() {
        return mBaseObject != null && (!mBaseObject.getSteps().isEmpty() || !mBaseObject.getReferences().isEmpty());
    }

    /** Only the transaction's creator edits it, and not once it's completed. */
    public boolean isEditable() {
        return mBaseObject != null && !mBaseObject.isCompleted()
                && SessionManager.getInstance().getCurrentUser().getUserId().equals(mBaseObject.getCreator());
    }

    public boolean isToolbarVisible() {
        return getArguments() == null || getArguments().getBoolean("show_toolbar", true);
    }

    public boolean hasTransactionOptions() {
        return isEditable();
    }

    public boolean canShowTransactionOptions() {
        return hasTransactionOptions();
    }

    public boolean canHandleBack() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    /** The e-sign envelope of the transaction: its status is shown. */
    public void showEnvelopeAction(String envelopeId) {
        Toast.makeText(requireContext(), envelopeId, Toast.LENGTH_SHORT).show();
    }

    /** The submissions of a workflow step's form: the step's transaction is reloaded to show them. */
    public void showSubmissions(int position, WorkflowStep step) {
        if (binderId != null) {
            mPresenter.loadTransaction(binderId);
        }
    }

    /** Carries out a step's action with its result code and data. */
    public void submitAction(Transaction.TransactionStep step, Transaction.ApprovalAction action, int resultCode,
                             String dataJson, String privateKey) {
        if (dataJson != null) {
            mPresenter.submitStepData(step, action, dataJson);
        } else {
            mPresenter.commitAction(step, action, resultCode, null, privateKey);
        }
    }

    public void showCancelDialog() {
        requireActivity().finish();
    }

    /** Opens an object the transaction points at (an attachment). */
    public void setTimestampSb(BaseObject baseObject) {
        if (baseObject instanceof Item) {
            mPresenter.openFlow();
        }
    }

    /** Loads the transaction (again): its board, then the transaction itself. */
    public void startTransaction() {
        if (binderId != null) {
            mPresenter.loadTransaction(binderId);
        }
    }

    public void onTransactionUpdated(BinderTransaction transaction) {
        mBaseObject = transaction;
        notifyBaseObjectUpdate();
    }

    public void notifyBaseObjectUpdate() {
        if (adapter != null) {
            adapter.notifyItemChanged(0);
        }
    }

    public void onBaseObjectLoaded() {
        notifyBaseObjectUpdate();
    }

    public void onWorkflowStepUpdated(WorkflowStep step) {
        workflowStep = step;
        notifyBaseObjectUpdate();
    }

    /** The reminder picker was cleared: the transaction's reminder is removed. */
    @Override
    public void onPickerResult(String tag, View result) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            mPresenter.updateRemindTime(0);
        }
    }

    /**
     * The header asks to link the action's service again: DocuSign for an envelope (type 75), the
     * integration app otherwise.
     */
    public void reconnect() {
        if (mBaseObject != null && mBaseObject.getType() == 75 && this instanceof ActionDetailsCallback) {
            ((ActionDetailsCallback) this).doReconnected();
        } else if (this instanceof ActionFlowCallback) {
            ((ActionFlowCallback) this).cancelCommit();
        }
    }

    // ---- the header's buttons ----

    @Override
    public void onDoAction(Transaction.TransactionStep step, Transaction.ApprovalAction action, int userAction, String pin,
                           String dataJson) {
        if (dataJson != null) {
            mPresenter.submitStepData(step, action, dataJson);
        } else {
            mPresenter.commitAction(step, action, userAction, pin, null);
        }
    }

    @Override
    public void onReopen(List<Transaction.TransactionStep> steps, Transaction.ApprovalAction action) {
        mPresenter.resetTransaction();
    }

    @Override
    public void onLaunch(Transaction.TransactionStep step, Transaction.ApprovalAction action, int userAction, String launchData) {
        ActionUtils.openUrl(requireContext(), launchData);
        if (userAction != -1) {
            mPresenter.commitAction(step, action, userAction, null, null);
        }
    }

    @Override
    public void verifyAuthentication(ResultCallback<Void> callback) {
        callback.onCompleted(null);
    }

    @Override
    public void onReadAttachments(Transaction.TransactionStep step, Transaction.ApprovalAction action, String customData) {
        mPresenter.submitStepData(step, action, customData);
    }

    @Override
    public void onResponseClick() {
        mPresenter.fetchFlowAttachments();
    }

    @Override
    public void onResponseHidden() {
    }

    /** The header's content changed size (it may say so while it is bound): the list lays it out again. */
    @Override
    public void onContentChanged() {
        mRecyclerView.requestLayout();
    }

    @Override
    public void onItemClick(FileItem item) {
        setTimestampSb(mBaseObject);
    }

    @Override
    public void onActionPerformed() {
        Transaction.TransactionStep step = mBaseObject != null ? mBaseObject.getCurrentStep() : null;
        if (step != null && !step.getActions().isEmpty()) {
            mPresenter.commitAction(step, step.getActions().get(0), 20, null, null);
        }
    }

    // ---- what the presenter tells the screen ----

    @Override
    public void showTransaction(Transaction tx) {
        if (tx != null) {
            BinderTransaction transaction = new BinderTransaction(tx.getObjectId(), tx.getId());
            boolean first = mBaseObject == null || mViewHolder == null;
            onTransactionUpdated(transaction);
            if (first) {
                onBaseObjectLoaded();
            }
        }
    }

    @Override
    public void refreshView2() {
        refreshView();
    }

    @Override
    public void refreshView() {
        if (binderId != null) {
            mPresenter.loadTransaction(binderId);
        }
    }

    @Override
    public void showStepsSubmitted(List<Transaction.TransactionStep> steps) {
        refreshView();
    }

    @Override
    public void showStepsAssigned(List<Transaction.TransactionStep> steps) {
        refreshView();
    }

    @Override
    public void showStepsReordered(List<Transaction.TransactionStep> steps) {
        refreshView();
    }

    @Override
    public void showFlowAttachments(List<Binder2> attachments) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showConflictError() {
        Toast.makeText(requireContext(), Strings.transaction_conflict, Toast.LENGTH_SHORT).show();
        refreshView();
    }

    @Override
    public void onSubscribedIdsChanged(List<Long> pageIds) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onUnsubscribedIds(List<Long> pageIds) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showRequestInfo(ActionDetailsModel details, List<ScheduledUser> scheduledUsers, UserBinder meet,
                                boolean meetCanceled, boolean notMember, List<ContactItem<?>> members, boolean availabilityLoaded) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onDetailsLoaded(ActionDetailsModel action, List<AttachmentItem> recentlyAttachments, UserBinder selfUserBinder,
                                boolean isFlowEnabled, boolean isPublicView, List<ContactItem> ownerItems, boolean isGroupAdmin) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onBaseObjectUpdated(Object baseObject) {
        if (baseObject instanceof Transaction) {
            showTransaction((Transaction) baseObject);
        }
    }

    @Override
    public void showError(int errorCode, String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorMessage(int code, String msg) {
        showError(code, msg);
    }

    @Override
    public void showMessage(String msg) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void close() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void dismiss() {
        close();
    }

    @Override
    public void onCanWriteChanged(boolean canWrite) {
        if (mViewHolder != null) {
            mViewHolder.setEnabled(canWrite);
            notifyBaseObjectUpdate();
        }
    }

    @Override
    public void setEditable(boolean editable) {
        onCanWriteChanged(editable);
    }

    @Override
    public void onFlowLoaded(BinderFlow flow) {
        refreshView();
    }

    @Override
    public void onFlowUpdated() {
        refreshView();
    }

    @Override
    public void refreshFlow() {
        refreshView();
    }

    @Override
    public void onBinderUpdated() {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onWorkflowUpdated() {
        refreshView();
    }

    @Override
    public void showContent() {
        notifyBaseObjectUpdate();
    }

    // Feed parts of the flow view: the details screen has no feed list, the header shows the state.

    @Override
    public void setRefreshing(boolean refreshing) {
        if (refreshing) showProgress(); else hideProgress();
    }

    @Override
    public void showFeeds(List<Feed> feeds) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void updateFeeds(List<Feed> feeds) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void appendFeeds(List<Feed> allMyPosts) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showEmptyView() {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showRetry() {
        refreshView();
    }

    @Override
    public void dismissDialog() {
        hideProgress();
    }

    @Override
    public void showFeedDetail(BinderFile file) {
        setTimestampSb(mBaseObject);
    }

    @Override
    public void showFiles(List<BinderMember> files) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showSearchResults(List<Feed> searchResults) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showBinderInfo(Item binder) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showAttachments(List<String> pagesIndexes, List<BinderMember> pageItems) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showComments(List<BinderUser> comments) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showImages(List<BinderMember> imageItems) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void refreshSelection() {
        notifyBaseObjectUpdate();
    }

    @Override
    public void showFeedOptions(Flow feedItem) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onBinderSettingsLoaded() {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onBinderThumbnailUpdated() {
        notifyBaseObjectUpdate();
    }

    @Override
    public void setMembers(List<BinderMember> members) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onMembersCreated(List<BinderMember> members) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void setTags(List<BinderTag> tags) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void setActivities(List<FeedActivity> activities) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void addActivities(List<FeedActivity> activities) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void updateActivities(List<FeedActivity> activities) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void removeActivities(List<FeedActivity> activities) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onMessageSent(List<String> mentions, List<BinderMember> members) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onPinChanged(boolean pinned) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onUploadFinished() {
        mPresenter.fetchFlowAttachments();
    }

    @Override
    public void showLargeFileWarning() {
        Toast.makeText(requireContext(), Strings.transaction_file_too_large, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWhiteboardCreated(BinderFile file) {
        mPresenter.fetchFlowAttachments();
    }

    @Override
    public void showInviteFailed() {
        Toast.makeText(requireContext(), Strings.transaction_invite_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showFeedOptions(BinderFlow flow) {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onItemChanged(Item item) {
        refreshView();
    }

    @Override
    public void onItemCreated(Item item) {
        refreshView();
    }

    /** The transaction was deleted: the screen closes. */
    @Override
    public void onItemDeleted() {
        close();
    }

    @Override
    public void onSyncChanged(boolean completed) {
        if (completed) refreshView();
    }

    @Override
    public void refreshViews() {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onTodoChanged() {
        refreshView();
    }

    @Override
    public void onMembersChanged() {
        notifyBaseObjectUpdate();
    }

    @Override
    public void onTransactionStep(Transaction.TransactionStep step) {
        refreshView();
    }

    @Override
    public void onSigningRequest(SigningRequest request) {
        refreshView();
    }

    @Override
    public void onTransactionChanged() {
        refreshView();
    }

    @Override
    public void onSignatureChanged() {
        refreshView();
    }

    @Override
    public void onFlowChanged() {
        refreshView();
    }

    @Override
    public void onMeetEnded() {
        refreshView();
    }

    @Override
    public void showNetworkError() {
        DialogUtils.showConnectionError(requireContext());
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        showError(errorCode, errorMsg);
    }
}

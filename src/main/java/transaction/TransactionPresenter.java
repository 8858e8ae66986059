/*
 * Drives a transaction screen by feeding results from a TransactionSession, a lazily made
 * attachments loader and a store of user boards into the attached TransactionView. Session news
 * about attachments and the loader's file updates all lead to fetchFlowAttachments. That method
 * filters the session's members for the view and then lists the files behind the first one. Step
 * news go straight to the view's show methods. Methods that use sessionApi without a null check
 * need it set, which holds from initBinder until destroy clears it. Resetting chains three session
 * calls: reset, then an update of the base object, then reopen.
 */
package transaction;

import android.text.TextUtils;

import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.util.Log;

import app.action.FlowPresenter;
import app.filelist.FileManager;
import app.meet.TransactionSession;
import app.meet.BinderFileManager;
import app.meet.BinderLoader;
import app.meet.BinderService;
import app.meet.ChatService;
import app.meet.MeetingApi;
import app.meet.RemoteApi;
import app.meet.RequestConfig;
import app.meet.ResultCallback;
import app.meet.SessionApi;
import app.meet.SessionManager;
import app.meet.TransactionListInteractor;
import app.meet.UserMeetsInteractor;
import app.model.Attachment;
import app.model.Binder2;
import app.model.BinderFile;
import app.model.Element2;
import app.model.Flow;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.Transaction;
import app.model.UserBinder;
import app.steps.CallbackRequestSender;
import cache.BinderCache;
import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Transaction Contract class.
 */
public class TransactionPresenter extends FlowPresenter<TransactionView, Transaction> implements
        RemoteApi.ItemsListener,
        FileManager {
    private static final String TAG = "TransactionContract";

    /**
     * Created in initBinder and set to null in destroy; the methods that check it do nothing
     * outside that window.
     */
    private SessionApi sessionApi;
    /**
     * Created only by setupAttachments, and only while binder is non-null; closed and cleared in
     * destroy.
     */
    protected ChatService attachmentsLoader;
    /**
     * Holds the last element list a subscription in subscribeElements3 delivered; it is null until
     * one succeeds.
     */
    private AtomicReference<List<Element2>> elements = new AtomicReference<>();
    private final BinderService attachmentStore = new UserMeetsInteractor();
    /**
     * The board whose events restart the transaction view; while it is null, board events are
     * ignored.
     */
    private UserBinder currentAction = null;
    private Room binder2;
    private Transaction transaction;

    /**
     * Added, updated and removed boards are all handled the same way, by matching them against
     * currentAction.
     */
    private final BinderService.BinderListener attachmentListener = new BinderService.BinderListener() {
        @Override
        public void onBindersAdded(List<UserBinder> boards) {
            onActionsUpdated(boards);
        }

        @Override
        public void onBindersUpdated(List<UserBinder> boards) {
            onActionsUpdated(boards);
        }

        @Override
        public void onBindersRemoved(List<UserBinder> boards) {
            onActionsUpdated(boards);
        }
    };

    /** The session's news of this transaction: its attachments and its steps. */
    private final SessionApi.ItemsListener sessionListener = new SessionApi.ItemsListener() {
        @Override
        public void onItemsAdded(List<Binder2> items) {
            onAttachmentsAdded(items);
        }

        @Override
        public void onItemsChanged(List<Binder2> items) {
            onAttachmentsUpdated(items);
        }

        @Override
        public void onItemsRemoved(List<Binder2> items) {
            onAttachmentsRemoved(items);
        }

        @Override
        public void onStepsAdded(List<Transaction.TransactionStep> steps) {
            onStepsAssigned(steps);
        }

        // Qualified with the outer class because this listener has its own onStepsChanged; changed
        // steps also refetch the attachments.
        @Override
        public void onStepsChanged(List<Transaction.TransactionStep> steps) {
            TransactionPresenter.this.onStepsChanged(steps);
        }

        // Removed steps reach the view through onStepsSynced, which calls showStepsReordered.
        @Override
        public void onStepsRemoved(List<Transaction.TransactionStep> steps) {
            onStepsSynced(steps);
        }
    };

    @Override
    public void attachView(TransactionView view) {
        super.attachView(view);
    }

    /**
     * Builds the attachments loader and starts its request for binder; it does nothing while
     * binder is null. Of the loader's callbacks, only a file update acts, by refetching the
     * attachments; page additions are just logged.
     */
    private void setupAttachments() {
        if (binder != null) {
            attachmentsLoader = new BinderFileManager();
            attachmentsLoader.sendRequest(binder, new ChatService.StateListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onJoined(List<Attachment> pages) {

                }

                @Override
                public void onLeft(List<Attachment> pages) {

                }

                @Override
                public void onUpdated(List<Attachment> pages) {

                }

                @Override
                public void onItemsUpdated(List<BinderFile> files) {
                    Log.d(TAG, "onBinderFilesUpdated = {}", files);
                    fetchFlowAttachments();
                }

                @Override
                public void onOpened(Attachment attachment) {

                }

                @Override
                public void onMembersAdded(List<Page> pages) {
                    Log.d(TAG, "onBinderPagesUpdated = {}", pages);
                }

                @Override
                public void onMembersUpdated(List<Page> pages) {

                }

                @Override
                public void onMembersRemoved(List<Page> pages) {

                }

                @Override
                public void onItemsRemoved2(List<BinderFile> files) {

                }

                @Override
                public void onItemsAdded2(List<BinderFile> files) {

                }
            }, null);
        }
    }

    /**
     * Posts the step action to the transaction's callback URL, but only if the URL and the built
     * body are both non-empty; otherwise it returns silently. It first asks for an access token:
     * with a token the post carries it as a header, and if the token request fails the same body
     * is still posted without one.
     */
    public static void sendRequestToCallbackUrl(final Transaction tx, final Transaction.TransactionStep step, final Transaction.ApprovalAction action) {
        final String url = tx.getCallbackUrl();
        Log.d(TAG, "sendRequestToCallbackUrl: url={}", url);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final String body = CallbackRequestSender.buildBody(tx, step, action);
        Log.d(TAG, "sendRequestToCallbackUrl: body={}", body);
        if (TextUtils.isEmpty(body)) {
            return;
        }

        SessionManager.requestAccessToken(new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                String header = response;
                CallbackRequestSender.postWithToken(url, body, header, null);
            }

            @Override
            public void onError3(int errorCode, String error) {
                CallbackRequestSender.post(url, body, null, null);
            }
        });
    }

    /**
     * Finds the file behind the first attachment's first reference and has the loader list that
     * file's items. A BinderFile reference gives its parent and a Page gives its file's parent;
     * any other item type, or an empty list, stops here. Only index 0 is read, so with three
     * attachments the other two are ignored.
     */
    private void updateFromFlowAttachments(List<Binder2> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        Binder2 flowAttachment = attachments.get(0);
        List<Item> referenceObj = flowAttachment.listReferenceFiles();
        if (referenceObj.isEmpty()) {
            return;
        }

        Item obj = referenceObj.get(0);
        Attachment file = null;
        if (obj instanceof BinderFile) {
            file = ((BinderFile) obj).getParent();
        } else if (obj instanceof Page) {
            file = ((Page) obj).getFile().getParent();
        }
        if (file == null) {
            return;
        }

        // Creates the loader if it does not exist yet.
        if (attachmentsLoader == null) {
            setupAttachments();
        }

        attachmentsLoader.listItems(file, null);
    }

    /**
     * For each incoming board whose id equals currentAction's, it restarts the transaction when
     * the view is an ActionDetailsFragment, so a list with two matches starts it twice. Nothing
     * happens before setCurrentAction has run.
     */
    private void onActionsUpdated(List<UserBinder> boards) {
        if (null == currentAction) {
            return;
        }
        for (UserBinder b : boards) {
            if (b.getBoardId().equals(currentAction.getBoardId()) && view instanceof ActionDetailsFragment) {
                ((ActionDetailsFragment) view).startTransaction();
            }
        }
    }

    /**
     * A 409 conflict shows the view's conflict error and any other error is only logged; without a
     * session nothing is sent.
     */
    public void setTimestamp(long timestamp) {
        if (sessionApi != null) {
            sessionApi.setTimestamp(timestamp, new ResultCallback<Void>() {
                @Override
                public void onError3(int errorCode, String error) {
                    Log.i(TAG, "setMyReminderMe onError message = " + error);
                    if (errorCode == HttpURLConnection.HTTP_CONFLICT) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "setMyReminderMe onCompleted");
                }
            });
        }
    }

    public void onStepsAssigned(final List<Transaction.TransactionStep> steps) {
        if (view != null) {
            view.showStepsAssigned(steps);
        }
    }

    public void onStepsChanged(final List<Transaction.TransactionStep> steps) {
        if (view != null) {
            view.showStepsSubmitted(steps);
        }

        fetchFlowAttachments();
    }

    public void onStepsSynced(final List<Transaction.TransactionStep> steps) {
        if (view != null) {
            view.showStepsReordered(steps);
        }
    }

    /**
     * Every transaction in the list that equals baseObject refreshes the view, so a list holding
     * it twice refreshes twice. A null list or a missing baseObject does nothing.
     */
    @Override
    public void onItemsAdded(List<Transaction> transactions) {
        if (transactions != null) {
            for (Transaction transaction : transactions) {
                if (baseObject != null && baseObject.equals(transaction) && view != null) {
                    view.refreshView2();
                }
            }
        }
    }

    @Override
    protected void onFilesAdded(List<BinderFile> files, List<Page> pages) {
        Log.d(TAG, "createAttachments()");
        if (sessionApi == null) {
            return;
        }

        List<BinderFile> refs = new ArrayList<>();
        if (files != null && !files.isEmpty()) {
            refs.addAll(files);
        }
        if (pages != null && !pages.isEmpty()) {
            for (Page p : pages) {
                BinderFile f = p.getFile();
                if (f != null) {
                    refs.add(f);
                }
            }
        }
        if (refs.isEmpty()) {
            Log.e(TAG, "Transaction createAttachments refs can not be null");
            return;
        }

        for (BinderFile f : refs) {
            sessionApi.attachFile(f, true, new ResultCallback<Void>() {
                @Override
                public void onError3(int errorCode, String error) {
                    Log.e(TAG, "createReference onError errorCode = {}, message = {}", errorCode, error);
                }

                @Override
                public void onSuccess(Void onboardAction) {
                    Log.i(TAG, "Transaction createReference onCompleted called with: response = {}", onboardAction);
                }
            });

        }
    }

    /**
     * Shows progress before asking the session to remove the item by id; attachment must be
     * non-null whenever a session exists.
     */
    public void deleteActionAttachment(Binder2 attachment) {
        Log.i(TAG, "deleteActionAttachment: attachment={}", attachment);
        if (view != null) {
            view.showProgress();
        }
        if (sessionApi != null) {
            sessionApi.removeItem(attachment.getId(), newLoggingCallback(Void.class, TAG));
        }
    }

    public void openFlow() {
        TransactionListInteractor om = new TransactionListInteractor();
        om.init(binder);
        om.open(baseObject, null);
    }

    /**
     * Asks the session for its members and keeps those of type 0 whose original file is not
     * deleted. Example: three members, one deleted and one of type 1, leave one. The view gets the
     * filtered list even when it is empty, and the list then goes to updateFromFlowAttachments.
     * Errors are only logged.
     */
    public void fetchFlowAttachments() {
        if (sessionApi == null) {
            return;
        }

        sessionApi.listMembers(new ResultCallback<List<Binder2>>() {
            @Override
            public void onError3(int errorCode, String error) {
                Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, error);
            }

            @Override
            public void onSuccess(List<Binder2> b2s) {
                Log.i(TAG, "fetchFlowAttachments: success");
                List<Binder2> flowAttachments = new ArrayList<Binder2>();
                if (b2s != null && !b2s.isEmpty()) {
                    for (Binder2 b2 : b2s) {
                        if (b2.getType() == 0 && !b2.isOriginalFileDeleted()) {
                            flowAttachments.add(b2);
                        }
                    }
                }

                if (view != null) {
                    view.showFlowAttachments(flowAttachments);
                }
                updateFromFlowAttachments(flowAttachments);
            }
        });
    }

    /**
     * Loads the room for binderId and stores it, then loads baseObject's transaction with the same
     * loader and shows it. The second load starts only after the first succeeds and needs a
     * non-null baseObject by then. An error in either load leaves binder2 or transaction unchanged
     * and the view untouched.
     */
    public void loadTransaction(String binderId) {
        final BinderLoader loader = new BinderLoader();
        loader.setBinderId(binderId);
        loader.loadBinder(null, new ResultCallback<Room>() {
            @Override
            public void onError3(int errorCode, String error) {

            }

            @Override
            public void onSuccess(Room room) {
                binder2 = room;
                loader.loadTransaction(baseObject.getId(), new ResultCallback<Transaction>() {
                    @Override
                    public void onError3(int errorCode, String error) {

                    }

                    @Override
                    public void onSuccess(Transaction transaction) {
                        TransactionPresenter.this.transaction = transaction;
                        if (view != null) {
                            view.showTransaction(transaction);
                        }
                    }
                });
            }
        });
    }

    public Room getBinder2() {
        return binder2;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public void onStateChanged(boolean readonly) {
        super.onStateChanged(readonly);
        if (baseObject != null) {
            sessionApi.setItemsListener(baseObject, sessionListener);
        }

    }

    /**
     * Acts only for a non-null, writable binder: it marks the binder's user board as read and
     * drops the binder from the shared BinderCache.
     */
    public void leaveBinder() {
        if (binder != null && !readOnly) {
            binder.getUserBoard().markAsRead(null);
            BinderCache.getInstance().remove(binder.getId());
        }
    }

    @Override
    public void onResume() {
        // Do nothing
    }

    /**
     * Shows progress, then chains three session calls: reset, then updateBaseObject through
     * UpdateBaseObjCallback, whose success runs reopenTransaction, whose ReopenCallback hides
     * progress. Each call starts only when the one before it succeeds. A failure at any step hides
     * progress and ends the chain.
     */
    public void resetTransaction() {
        final Runnable reopenRunnable = () -> reopenTransaction();
        // The runnables nest so that updateRunnable carries reopenRunnable, which runs once the
        // base object update succeeds.
        final Runnable updateRunnable = () -> updateBaseObject(reopenRunnable);

        if (view != null) {
            view.showProgress();
        }

        sessionApi.reset(new ResultCallback<Void>() {
            @Override
            public void onError3(int errorCode, String error) {
                Log.e(TAG, "reset: errorCode={}, message={}", errorCode, error);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "reset: success");
                updateRunnable.run();
            }
        });
    }

    public void saveStepNote(Transaction.TransactionStep step, String note, ResultCallback<Void> callback) {
        sessionApi.setStepNote(step, note, callback);
    }

    public void submitStep(Transaction.TransactionStep step) {
        if (sessionApi != null) {
            sessionApi.submitStep(step, new ResultCallback<Void>() {

                @Override
                public void onError3(int errorCode, String error) {
                    Log.i(TAG, "submitStep onError message = " + error);
                    if (errorCode == HttpURLConnection.HTTP_CONFLICT) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }

                @Override
                public void onSuccess(Void s) {
                    Log.i(TAG, "submitStep onCompleted");
                }
            });
        }
    }

    /**
     * Submits the chosen action for the step with its result code, pin and key. A 409 conflict
     * reaches the view only when resultCode is not -1, so a -1 submission that conflicts is only
     * logged.
     */
    public void submitStepWithResult(final Transaction.TransactionStep step, final Transaction.ApprovalAction action, final int resultCode, String pin, String privateKey) {
        if (sessionApi != null) {
            sessionApi.submitStepAction(step, action, resultCode, pin, privateKey, new ResultCallback<Void>() {
                @Override
                public void onError3(int errorCode, String error) {
                    Log.e(TAG, "submitStep onError message = " + error);
                    if (resultCode != -1 && errorCode == HttpURLConnection.HTTP_CONFLICT) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }

                @Override
                public void onSuccess(Void s) {
                    Log.d(TAG, "submitStep onCompleted");
                    // the action's status changed (226): the actions lists load again
                    EventBus.getDefault().post(new BusEvent(baseObject, 226));
                }
            });
        }
    }

    @Override
    public void initBinder(Flow baseObject) {
        super.initBinder(baseObject);
        sessionApi = new TransactionSession();
        setupAttachments();
        attachmentStore.addListener(attachmentListener);
    }

    /**
     * Unlike submitStep, no error reaches the view here, a conflict included.
     */
    public void submitStepData(Transaction.TransactionStep step, Transaction.ApprovalAction action, String dataJson) {
        if (sessionApi != null) {
            sessionApi.submitStepData(step, action, dataJson, new ResultCallback<Void>() {
                @Override
                public void onError3(int errorCode, String error) {
                    Log.e(TAG, "submitStep onError message = " + error);
                }

                @Override
                public void onSuccess(Void s) {
                    Log.d(TAG, "submitStep onCompleted");
                }
            });
        }
    }

    /**
     * Passes no callback, so the result is not observed; sessionApi must be set.
     */
    public void cancelReminder(long id) {
        sessionApi.cancelReminder(id, null);
    }

    @Override
    public void destroy() {
        super.destroy();
        stopAttachmentListening();
        if (sessionApi != null) {
            sessionApi.close();
            sessionApi = null;
        }
        if (attachmentsLoader != null) {
            attachmentsLoader.close();
            attachmentsLoader = null;
        }
    }

    /**
     * Starts a subscription to the page's elements and returns the shared reference at once. If
     * the callback has already run, that is the new list; otherwise it is the list from an earlier
     * success, or null if there was none. Each call makes a new RequestConfig.
     */
    public List<Element2> subscribeElements3(Page page) {
        final MeetingApi subscribeInteractor = new RequestConfig();
        subscribeInteractor.init(page, null);
        subscribeInteractor.subscribeElements(new ResultCallback<List<Element2>>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onSuccess(List<Element2> elements) {
                TransactionPresenter.this.elements.set(elements);
            }
        });
        return elements.get();
    }

    /**
     * The first call stores the board and fetches all boards, whose events then reach
     * onActionsUpdated. Later calls replace currentAction only when the board id differs, and
     * fetch nothing. userBinder must be non-null once an action is set.
     */
    protected void setCurrentAction(UserBinder userBinder) {
        if (null == currentAction) {
            currentAction = userBinder;
            attachmentStore.fetchAllBinders(null);
        } else if (!currentAction.getBoardId().equals(userBinder.getBoardId())) {
            currentAction = userBinder;
        }
    }

    /**
     * Registers the listener again before the refresh, so the refreshed items reach
     * sessionListener; sessionApi must be set.
     */
    public void refreshTransaction() {
        if (baseObject != null) {
            sessionApi.setItemsListener(baseObject, sessionListener);
        }

        sessionApi.refresh(null);

    }

    public void unregisterListener() {
        if (null != workflowInteractor) {
            workflowInteractor.removeItemsListener(this);
            workflowInteractor.setCallback(null);
        }
    }

    /**
     * Resets the board store and clears currentAction only if an action was set; after that, board
     * events are ignored.
     */
    protected void stopAttachmentListening() {
        if (null != currentAction) {
            attachmentStore.reset();
            currentAction = null;
        }
    }

    /**
     * Records a view time for the first open step assigned to the current user, and for no other
     * step. It returns without calling the callback when binder is a workflow whose status is not
     * 10, or when baseObject is missing, is a template, has sequence 0 or has a status other than
     * 10. Example: steps [done mine, open other's, open mine, open mine] update only the third.
     */
    public void updateViewTime(final ResultCallback<Void> callback) {
        Log.d(TAG, "updateTransactionViewTime: ");

        if (binder != null && binder.isWorkflow() && (binder.getWorkflow().getStatus() != 10)) {
            return;
        }

        if (baseObject == null || baseObject.isTemplate() || baseObject.getSequence() == 0 || baseObject.getStatus() != 10) {
            return;
        }

        List<Transaction.TransactionStep> steps = baseObject.getSteps();
        for (Transaction.TransactionStep step : steps) {
            if (!step.isCompleted() && step.getAssignee().isMyself()) {
                if (sessionApi != null) {
                    Log.d(TAG, "updateTransactionViewTime: step.getId() = {}", step.getId());
                    sessionApi.updateViewTime(step.getId(), callback);
                }
                break;
            }
        }
    }

    public void onCount(int count) {

    }

    @Override
    public void onItemsChanged(List<Transaction> transactions) {

    }

    @Override
    public void onItemsRemoved(List<Transaction> transactions) {

    }

    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent busEvent) {
        // Type 210 passes the data as a list of ids to onSubscribedIdsChanged and type 238 to
        // onUnsubscribedIds, with null data passed as null; every event, these two included, then
        // goes to the superclass.
        int eventId = busEvent.getType();
        switch (eventId) {
            case 210:
                if (view != null) {
                    // Unchecked cast: the data for this event type must be a List of Long, or a
                    // later read of its elements fails.
                    List<Long> ids = busEvent.getData() != null ? (List<Long>) busEvent.getData() : null;
                    view.onSubscribedIdsChanged(ids);
                }
                break;
            case 238:
                if (view != null) {
                    List<Long> ids = busEvent.getData() != null ? (List<Long>) busEvent.getData() : null;
                    view.onUnsubscribedIds(ids);
                }
                break;
        }
        super.onSubscribeEvent(busEvent);
    }

    private void reopenTransaction() {
        sessionApi.reopen(true, new ReopenCallback(this));
    }

    /**
     * Runs runnable only if the base object update succeeds, through UpdateBaseObjCallback.
     */
    private void updateBaseObject(Runnable runnable) {
        sessionApi.updateBaseObject(null, null, -1, null,
                null, true, true, new UpdateBaseObjCallback(this, runnable));
    }

    /**
     * Each attachment event ignores its list and refetches the whole filtered attachment list.
     */
    public void onAttachmentsAdded(List<Binder2> attachments) {
        fetchFlowAttachments();
    }

    public void onAttachmentsUpdated(List<Binder2> attachments) {
        fetchFlowAttachments();
    }

    public void onAttachmentsRemoved(List<Binder2> attachments) {
        fetchFlowAttachments();
    }

    public void setFileSizeLimit(long maxLimit) {
        cancelReminder(maxLimit);
    }
}

package app.meet;

import app.flow2.FlowStepTemplate;
import app.model.Binder2;
import app.model.BinderFile;
import app.model.Transaction;

import org.json.JSONArray;

import java.util.List;

public interface SessionApi {
    /**
     * Items (Binder2) and transaction steps report through separate added, changed and removed
     * callbacks.
     */
    interface ItemsListener {
        void onItemsAdded(List<Binder2> items);

        void onItemsChanged(List<Binder2> items);
        void onItemsRemoved(List<Binder2> items);

        // Listeners implement one of the forms: onSteps* leads to the older onQuery* names.
        default void onStepsAdded(List<Transaction.TransactionStep> itemsAdded) {
            onQueryResults(itemsAdded);
        }
        default void onStepsChanged(List<Transaction.TransactionStep> itemsChanged) {
            onQueryResultsAppended(itemsChanged);
        }
        default void onStepsRemoved(List<Transaction.TransactionStep> itemsRemoved) {
            onQueryFailed(itemsRemoved);
        }

        default void onQueryResults(List<Transaction.TransactionStep> results) {
        }

        default void onQueryResultsAppended(List<Transaction.TransactionStep> results) {
        }

        default void onQueryFailed(List<Transaction.TransactionStep> results) {
        }
    }

    /** Lists the items (showDeleted: the deleted ones too), as listItems does. */
    default void subscribe(boolean showDeleted, ResultCallback<List<Binder2>> callback) {
        listItems(showDeleted, callback);
    }

    /**
     * Returning false from accept rejects the transaction together with its object and signature
     * JSON.
     */
    interface JsonFilter {
        boolean accept(Transaction transaction, JSONArray objectJson, JSONArray signatureJson);
    }

    // Member ops
    void listMembers(ResultCallback<List<Binder2>> callback);

    // Item ops
    void listItems(boolean showDeleted, ResultCallback<List<Binder2>> callback);

    /**
     * The listener is registered against a Transaction passed in as the template.
     */
    void setItemsListener(Transaction template, ItemsListener listener);

    void addItems(List<Binder2> items, ResultCallback<Void> callback);

    void removeItem(String itemId, ResultCallback<Void> callback);

    void clear();

    /**
     * isComplete is a boxed Boolean, so callers may pass null, unlike the primitive flags
     * elsewhere.
     */
    void updateBaseObject(String title, String description, long dueDate, String password, JsonFilter jsonFilter, boolean includeData, boolean includeSignatures, ResultCallback<Boolean> callback);

    void saveStep(String nodeName, String nodeType, long deadline, Boolean isComplete, FlowStepTemplate stepTemplate, ResultCallback<Void> callback);

    /**
     * The JsonFilter here is the same type sendMessage takes.
     */
    void sendItem(String objectId, String objectType, long expireTime, String password, JsonFilter jsonFilter, boolean includeData, boolean includeSignatures, ResultCallback<Boolean> callback);

    void deleteStep(Transaction.TransactionStep step, ResultCallback<Void> callback);

    void refresh(ResultCallback<Void> callback);

    void setTimestamp(long timestamp, ResultCallback<Void> callback);

    void setStepAction(Transaction.TransactionStep step, Transaction.ApprovalAction action, String outcome, ResultCallback<Void> callback);

    void setStepNote(Transaction.TransactionStep step, String note, ResultCallback<Void> callback);

    void setEnabled(boolean enabled, ResultCallback<Void> callback);

    void updateStep(Transaction.TransactionStep step, Transaction.ApprovalAction action, int status, String title, String reason, ResultCallback<Void> callback);

    void hasChangesSince(long updateTime, ResultCallback<Boolean> callback);

    void close();

    void sendMessage(String chatId, String chatText, long messageId, int messageKind, String recipientId, JsonFilter filter, boolean includeMedia, boolean includeAudio, ResultCallback<Boolean> callback);

    void attachFile(BinderFile file, boolean notify, ResultCallback<Void> callback);

    /** Takes the transaction back to its start: every step's answer is cleared. */
    void reset(ResultCallback<Void> callback);

    /** Opens a finished transaction again, telling its assignees when notify is set. */
    void reopen(boolean notify, ResultCallback<Void> callback);

    /** The step is done (one without buttons). */
    void submitStep(Transaction.TransactionStep step, ResultCallback<Void> callback);

    /** The step is answered with action's button; pin and privateKey sign it where asked. */
    void submitStepAction(Transaction.TransactionStep step, Transaction.ApprovalAction action, int resultCode, String pin, String privateKey, ResultCallback<Void> callback);

    /** The step is answered with action's button and the data filled in (a form's JSON). */
    void submitStepData(Transaction.TransactionStep step, Transaction.ApprovalAction action, String dataJson, ResultCallback<Void> callback);

    /** Drops the reminder the signed-in user set on the transaction. */
    void cancelReminder(long reminderId, ResultCallback<Void> callback);

    /** Records that the assignee of the step has seen it now. */
    void updateViewTime(String stepId, ResultCallback<Void> callback);
}

package app.meet;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.flow2.FlowStepTemplate;
import app.model.Binder2;
import app.model.BinderFile;
import app.model.Transaction;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * A session on one transaction (set by setItemsListener): its attachments (the references kept
 * in its board's "transaction_references") and its steps, and the requests that change them.
 */
public class TransactionSession implements SessionApi {
    private final ApiClient client = ClientFactory.getApiClient();
    private Transaction transaction;
    private ItemsListener listener;
    private String subscriptionId;
    private String stepsSubscriptionId;

    private ApiRequest request(String type, String key, Object value) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(transaction.getBinderId());
        req.setItemId(transaction.getId());
        if (key != null) req.addParam(key, value);
        return req;
    }

    private <T> void send(ApiRequest req, ResultCallback<T> callback, T value) {
        client.send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(value);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    private List<Binder2> references(ResponseData data, String key) {
        List<Binder2> out = new ArrayList<>();
        for (ResponseData d : data.getList(key)) {
            Binder2 ref = new Binder2(transaction.getBinderId(), d.getString("id"));
            if (!"transaction_references".equals(key) || transaction.getId().equals(d.getString("transaction"))) {
                out.add(ref);
            }
        }
        return out;
    }

    @Override
    public void listMembers(ResultCallback<List<Binder2>> callback) {
        listItems(false, callback);
    }

    @Override
    public void listItems(boolean showDeleted, ResultCallback<List<Binder2>> callback) {
        client.send(request("RETRIEVE_LIST", "property", "references"), (resp, id) -> {
            if (!resp.isSuccess()) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                return;
            }
            List<Binder2> refs = references(resp.getData(), "references");
            if (!showDeleted) refs.removeIf(Binder2::isDeleted);
            callback.onSuccess(refs);
        });
    }

    @Override
    public void setItemsListener(Transaction template, ItemsListener listener) {
        clear();
        this.transaction = template;
        this.listener = listener;
        subscriptionId = UUID.randomUUID().toString();
        client.subscribe(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse resp, String requestId) {
                ItemsListener l = TransactionSession.this.listener;
                if (l == null || !resp.isSuccess()) return;
                for (ResponseData d : resp.getData().getList("transaction_references")) {
                    if (!transaction.getId().equals(d.getString("transaction"))) continue;
                    List<Binder2> one = Collections.singletonList(new Binder2(transaction.getBinderId(), d.getString("id")));
                    String op = d.getString("operation");
                    if ("ADD".equals(op)) l.onItemsAdded(one);
                    else if ("DELETE".equals(op)) l.onItemsRemoved(one);
                    else l.onItemsChanged(one);
                }
            }
        });
        ApiRequest req = request("RETRIEVE_LIST", "property", "transaction_references");
        req.setItemId(null);
        req.setRequestId(subscriptionId);
        req.setSubscribe(true);
        client.subscribe(req);
        // the transaction's steps: a submitted one is reported changed
        stepsSubscriptionId = UUID.randomUUID().toString();
        client.subscribe(stepsSubscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse resp, String requestId) {
                ItemsListener l = TransactionSession.this.listener;
                if (l == null || !resp.isSuccess()) return;
                List<Transaction.TransactionStep> changed = new ArrayList<>();
                for (ResponseData d : resp.getData().getList("transaction_steps")) {
                    for (Transaction.TransactionStep step : transaction.getSteps()) {
                        if (step.getId().equals(d.getString("id"))) changed.add(step);
                    }
                }
                if (!changed.isEmpty()) l.onStepsChanged(changed);
            }
        });
        ApiRequest steps = request("RETRIEVE_LIST", "property", "transaction_steps");
        steps.setItemId(null);
        steps.setRequestId(stepsSubscriptionId);
        steps.setSubscribe(true);
        client.subscribe(steps);
    }

    /** The transaction the session works on (setItemsListener). */
    public void setup(Transaction transaction, ItemsListener listener) {
        setItemsListener(transaction, listener);
    }

    public void init(Transaction transaction, ItemsListener listener) {
        setup(transaction, listener);
    }

    /** The step with that sequence is acknowledged: it takes status 20 (done). */
    public void acknowledge(long stepSequence, ResultCallback<Void> callback) {
        for (Transaction.TransactionStep step : transaction.getSteps()) {
            if (step.getSequence() == stepSequence) {
                ApiRequest req = request("SUBMIT_TRANSCATION_STEP", "step_id", step.getId());
                req.addParam("status", 20);
                send(req, callback, null);
                return;
            }
        }
        if (callback != null) callback.onError3(404, "no such step");
    }

    /** The assignee presses the step's button: the step takes the status (20 done), with a note when given. */
    public void commitStep(Transaction.TransactionStep step, Transaction.ApprovalAction action, int status, String note,
                           ResultCallback<Void> callback) {
        ApiRequest req = request("SUBMIT_TRANSCATION_STEP", "step_id", step.getId());
        req.addParam("btn_id", action.id);
        req.addParam("status", status);
        if (note != null) req.addParam("note", note);
        send(req, callback, null);
    }

    @Override
    public void addItems(List<Binder2> items, ResultCallback<Void> callback) {
        List<String> ids = new ArrayList<>();
        for (Binder2 item : items) ids.add(item.getId());
        ApiRequest req = request("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE", "files", ids);
        req.addParam("transaction_sequence", transaction.getSequence());
        send(req, callback, null);
    }

    @Override
    public void attachFile(BinderFile file, boolean notify, ResultCallback<Void> callback) {
        ApiRequest req = request("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE", "files", Collections.singletonList(file.getId()));
        req.addParam("transaction_sequence", transaction.getSequence());
        req.addParam("notify", notify);
        send(req, callback, null);
    }

    @Override
    public void removeItem(String itemId, ResultCallback<Void> callback) {
        send(request("DELETE_TRANSACTION_REFERENCE", "references", Collections.singletonList(itemId)), callback, null);
    }

    @Override
    public void clear() {
        listener = null;
        if (subscriptionId != null) {
            client.unsubscribe(subscriptionId);
            client.unsubscribe(stepsSubscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void close() {
        clear();
    }

    @Override
    public void saveStep(String nodeName, String nodeType, long deadline, Boolean isComplete, FlowStepTemplate stepTemplate, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_TRANSACTION", "step_name", nodeName);
        req.addParam("step_type", nodeType);
        req.addParam("due_date", deadline);
        if (isComplete != null) req.addParam("is_completed", isComplete);
        send(req, callback, null);
    }

    /** Renames the transaction; a description and a due date (not -1) are set when given. */
    @Override
    public void updateBaseObject(String title, String description, long dueDate, String password, JsonFilter jsonFilter,
                                 boolean includeData, boolean includeSignatures, ResultCallback<Boolean> callback) {
        ApiRequest req = request("UPDATE_TRANSACTION", "title", title);
        if (description != null) req.addParam("description", description);
        if (dueDate != -1L) req.addParam("due_date", dueDate);
        send(req, callback, true);
    }

    @Override
    public void sendItem(String objectId, String objectType, long expireTime, String password, JsonFilter jsonFilter,
                         boolean includeData, boolean includeSignatures, ResultCallback<Boolean> callback) {
        if (jsonFilter != null && !jsonFilter.accept(transaction, new JSONArray(), new JSONArray())) {
            if (callback != null) callback.onSuccess(false);
            return;
        }
        ApiRequest req = request("COPY_TRANSACTION", "to_board_id", objectId);
        req.addParam("expiration_date", expireTime);
        send(req, callback, true);
    }

    @Override
    public void sendMessage(String chatId, String chatText, long messageId, int messageKind, String recipientId,
                            JsonFilter filter, boolean includeMedia, boolean includeAudio, ResultCallback<Boolean> callback) {
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(chatId);
        req.addParam("text", chatText);
        send(req, callback, true);
    }

    @Override
    public void deleteStep(Transaction.TransactionStep step, ResultCallback<Void> callback) {
        send(request("DELETE_TRANSACTION_STEP", "step_id", step.getId()), callback, null);
    }

    @Override
    public void refresh(ResultCallback<Void> callback) {
        send(request("RETRIEVE_LIST", "property", "references"), callback, null);
    }

    @Override
    public void setTimestamp(long timestamp, ResultCallback<Void> callback) {
        send(request("UPDATE_TRANSACTION", "reminder_time", timestamp), callback, null);
    }

    @Override
    public void setStepAction(Transaction.TransactionStep step, Transaction.ApprovalAction action, String outcome, ResultCallback<Void> callback) {
        ApiRequest req = request("SUBMIT_TRANSCATION_STEP", "step_id", step.getId());
        req.addParam("btn_id", action.id);
        req.addParam("outcome", outcome);
        send(req, callback, null);
    }

    @Override
    public void setStepNote(Transaction.TransactionStep step, String note, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_TRANSACTION_STEP", "step_id", step.getId());
        req.addParam("note", note);
        send(req, callback, null);
    }

    @Override
    public void setEnabled(boolean enabled, ResultCallback<Void> callback) {
        send(request("UPDATE_TRANSACTION", "is_active", enabled), callback, null);
    }

    @Override
    public void updateStep(Transaction.TransactionStep step, Transaction.ApprovalAction action, int status, String title,
                           String reason, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_TRANSACTION_STEP", "step_id", step.getId());
        req.addParam("status", status);
        req.addParam("title", title);
        req.addParam("reason", reason);
        if (action != null) req.addParam("btn_id", action.id);
        send(req, callback, null);
    }

    @Override
    public void hasChangesSince(long updateTime, ResultCallback<Boolean> callback) {
        callback.onSuccess(client.getLongProperty(transaction.getBinderId(), transaction.getId(), "updated_time") > updateTime);
    }

    @Override
    public void reset(ResultCallback<Void> callback) {
        send(request("RESET_TRANSACTION", null, null), callback, null);
    }

    @Override
    public void reopen(boolean notify, ResultCallback<Void> callback) {
        send(request("REOPEN_TRANSACTION", "notify", notify), callback, null);
    }

    @Override
    public void submitStep(Transaction.TransactionStep step, ResultCallback<Void> callback) {
        send(request("SUBMIT_TRANSCATION_STEP", "step_id", step.getId()), callback, null);
    }

    @Override
    public void submitStepAction(Transaction.TransactionStep step, Transaction.ApprovalAction action, int resultCode,
                                 String pin, String privateKey, ResultCallback<Void> callback) {
        ApiRequest req = request("SUBMIT_TRANSCATION_STEP", "step_id", step.getId());
        req.addParam("btn_id", action.id);
        req.addParam("result_code", resultCode);
        if (pin != null) req.addParam("pin", pin);
        if (privateKey != null) req.addParam("private_key", privateKey);
        send(req, callback, null);
    }

    @Override
    public void submitStepData(Transaction.TransactionStep step, Transaction.ApprovalAction action, String dataJson,
                               ResultCallback<Void> callback) {
        ApiRequest req = request("SUBMIT_TRANSCATION_STEP", "step_id", step.getId());
        if (action != null) req.addParam("btn_id", action.id);
        req.addParam("data", dataJson);
        send(req, callback, null);
    }

    @Override
    public void cancelReminder(long reminderId, ResultCallback<Void> callback) {
        send(request("DELETE_TRANSACTION_REMINDER", "reminder_id", reminderId), callback, null);
    }

    @Override
    public void updateViewTime(String stepId, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_TRANSACTION_STEP", "step_id", stepId);
        req.addParam("view_time", System.currentTimeMillis());
        send(req, callback, null);
    }
}

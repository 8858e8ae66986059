package app.model;

import app.core.ClientFactory;
import app.meet.ResultCallback;
import app.protocol.ApiRequest;

public class BinderTransaction extends Transaction {

    public BinderTransaction() {
    }

    public BinderTransaction(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** Works on the board the reference is in. */
    public void setBinder(Binder2 ref) {
        if (ref != null) setBoardId(ref.getBoardId());
    }

    /** Deletes the board's transaction with that id. */
    public void delete(String transactionId, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_TRANSACTION");
        req.setTargetId(getBoardId());
        req.addData("transaction_id", transactionId);
        ClientFactory.getApiClient().sendRequest(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    public FlowStep getFlowStep() {
        String stepId = getString("flow_step");
        return stepId == null || stepId.isEmpty() ? null : new FlowStep(getObjectId(), stepId);
    }

    public String getSubTitle() {
        return getString("sub_title");
    }

    public long getExpirationDate() {
        return getLong("expiration_date");
    }
}

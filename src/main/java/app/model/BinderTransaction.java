package app.model;

public class BinderTransaction extends Transaction {

    public BinderTransaction() {
    }

    public BinderTransaction(String objectId, String itemId) {
        super(objectId, itemId);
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

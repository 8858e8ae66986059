package app.model;

public class BinderTransaction extends Transaction {

    public BinderTransaction() {
    }

    public BinderTransaction(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getFlowStep() {
        return getString("flow_step");
    }

    public String getSubTitle() {
        return getString("sub_title");
    }

    public long getExpirationDate() {
        return getLong("expiration_date");
    }
}

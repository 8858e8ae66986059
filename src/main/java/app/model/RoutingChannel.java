package app.model;

/** A routing (live chat / service request) channel of the org: an item of the org's object. */
public class RoutingChannel extends BinderEntity {
    public RoutingChannel(String orgId, String itemId) {
        super(orgId, itemId);
    }

    public String getName() {
        return getString("name");
    }

    public long getChannelId() {
        return getLong("channel_id");
    }
}

package app.util;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.meet.SessionManager;
import app.model.RoutingChannel;

/** Finds the signed-in user's org routing channels by their channel id. */
public final class RoutingChannelUtil {
    private RoutingChannelUtil() {
    }

    public static RoutingChannel find(long channelId) {
        String orgId = SessionManager.getInstance().getOrgId();
        ApiClient api = ClientFactory.getApiClient();
        if (orgId == null) return null;
        for (String itemId : api.getStringListProperty(orgId, "", "routing_channels")) {
            RoutingChannel channel = new RoutingChannel(orgId, itemId);
            if (channel.getChannelId() == channelId) return channel;
        }
        return null;
    }
}

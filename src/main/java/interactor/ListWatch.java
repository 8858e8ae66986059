package interactor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * Reads one collection of an object through the core client and keeps a subscription on it; the
 * changes pushed later come back as the ids added, updated and deleted.
 */
final class ListWatch {
    interface Changes {
        void onChanges(List<String> added, List<String> updated, List<String> deleted);
    }

    private final ApiClient client;
    private final String property;
    private String subscriptionId;

    ListWatch(ApiClient client, String property) {
        this.client = client;
        this.property = property;
    }

    /** Sends the subscribed read; answers its response (the current items under the property). */
    ApiResponse open(String objectId, String itemId, Changes changes) {
        close();
        String id = UUID.randomUUID().toString();
        subscriptionId = id;
        client.subscribe(id, new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                List<String> added = new ArrayList<>();
                List<String> updated = new ArrayList<>();
                List<String> deleted = new ArrayList<>();
                ResponseData data = response.getData();
                List<ResponseData> entries = data == null ? null : data.getList(property);
                if (entries == null) return;
                for (ResponseData e : entries) {
                    String op = e.getString("operation");
                    String itemKey = e.getString("id");
                    if ("DELETE".equals(op)) deleted.add(itemKey);
                    else if ("ADD".equals(op)) added.add(itemKey);
                    else updated.add(itemKey);
                }
                changes.onChanges(added, updated, deleted);
            }
        });
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(id);
        req.setObjectId(objectId);
        if (itemId != null) req.setItemId(itemId);
        req.addParam("property", property);
        req.setSubscribe(true);
        return client.send(req, null);
    }

    /** The ids of the items in a read's answer, in order. */
    List<String> ids(ApiResponse response) {
        List<String> out = new ArrayList<>();
        ResponseData data = response.getData();
        List<ResponseData> entries = data == null ? null : data.getList(property);
        if (entries != null) {
            for (ResponseData e : entries) out.add(e.getString("id"));
        }
        return out;
    }

    void close() {
        if (subscriptionId != null) {
            client.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }
}

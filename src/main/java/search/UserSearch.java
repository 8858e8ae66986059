package search;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.meet.ResultCallback;
import app.model.BinderUpdate;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * Looks people up for a call: the user's contacts, each as a user entry, for the caller to match
 * by number or name. An empty key gives no one.
 */
public final class UserSearch {
    private static final UserSearch INSTANCE = new UserSearch();

    public static UserSearch getInstance() {
        return INSTANCE;
    }

    public void search(String key, ResultCallback<List<BinderUpdate>> callback) {
        List<BinderUpdate> users = new ArrayList<>();
        if (key == null || key.trim().isEmpty()) {
            callback.onSuccess(users);
            return;
        }
        ApiClient client = ClientFactory.getApiClient();
        ApiRequest req = new ApiRequest("QUERY_ALL_CONTACTS_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(client.getSessionKey());
        ApiResponse response = client.send(req, null);
        if (response == null || !response.isSuccess()) {
            callback.onError3(response == null ? 500 : response.getErrorCode(), response == null ? "no answer" : response.getErrorMessage());
            return;
        }
        for (ResponseData contact : response.getData().getList("contacts")) {
            users.add(new BinderUpdate(client.getSessionKey(), contact.getString("user_id")));
        }
        callback.onSuccess(users);
    }
}

package core;

import app.api.ApiClient;
import app.meet.ResultCallback;
import app.protocol.ApiRequest;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Pins and unpins a conversation's items (pin_id of the board's pinned list). */
public class PinController {
    private final ApiClient client;
    private final String boardId;
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    public PinController(ApiClient client, String boardId) {
        this.client = client;
        this.boardId = boardId;
    }

    public void createPin(String itemId, String pin, ResultCallback<Void> callback) {
        send("CREATE_PIN", itemId, pin, callback);
    }

    public void deletePin(String itemId, String pin, ResultCallback<Void> callback) {
        send("DELETE_PIN", itemId, pin, callback);
    }

    private void send(String type, String itemId, String pin, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest(type);
        req.setObjectId(boardId);
        req.addParam("item_id", itemId);
        req.addParam("pin", pin);
        req.setRequestId(UUID.randomUUID().toString());
        pending.add(req.getRequestId());
        client.sendRequest(req, (resp, reqId) -> {
            pending.remove(reqId);
            if (callback == null) return;
            if (resp.isSuccess()) callback.onCompleted(null);
            else callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    /** Drops the answers of requests still under way. */
    public void cleanup() {
        for (String id : pending) client.cancel(id);
        pending.clear();
    }
}

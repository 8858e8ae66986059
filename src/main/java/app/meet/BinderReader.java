package app.meet;

import java.util.UUID;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.Room;
import app.protocol.ApiRequest;

/** Reads one board (the binder id set on it) with its flows, and answers it as a Room. */
public class BinderReader {
    private final ApiClient client = ClientFactory.getApiClient();
    private String binderId;

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    /** Answers the board, or error 404 when there is no such board. The filter is not used yet. */
    public void readBinder(String filter, final ResultCallback<Room> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binderId);
        req.addParam("property", "workflows");
        client.send(req, (resp, id) -> {
            if (callback == null) {
                return;
            }
            if (resp.isSuccess()) {
                Room room = new Room();
                room.setBoardId(binderId);
                callback.onSuccess(room);
            } else {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }
}

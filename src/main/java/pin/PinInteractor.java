package pin;

import java.util.UUID;

import app.core.ClientFactory;
import app.protocol.ApiRequest;
import com.belrazo.meetsdk.ApiCallback;
import core.AppScope;

/** Pins and unpins feeds of one binder. */
public class PinInteractor {

    private final AppScope scope;
    private final String binderId;
    private boolean cleaned;

    public PinInteractor(AppScope scope, String binderId) {
        this.scope = scope;
        this.binderId = binderId;
    }

    public void createPin(String id, String sequence, ApiCallback<Void> callback) {
        send("PIN_FEED", id, sequence, callback);
    }

    public void deletePin(String id, String sequence, ApiCallback<Void> callback) {
        send("UNPIN_FEED", id, sequence, callback);
    }

    /** Answers arriving after cleanup are dropped. */
    public void cleanup() {
        cleaned = true;
    }

    private void send(String type, String id, String sequence, ApiCallback<Void> callback) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.setItemId(id);
        req.addParam("sequence", sequence);
        scope.execute(() -> ClientFactory.getApiClient().send(req, (resp, requestId) -> {
            if (cleaned || callback == null) return;
            if (resp.isSuccess()) callback.onCompleted(null);
            else callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }));
    }
}

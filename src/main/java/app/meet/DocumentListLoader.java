package app.meet;

import java.util.UUID;

import app.core.ClientFactory;
import app.model.SigningRequest;
import app.protocol.ApiRequest;

/** Signing requests of the binders' signature files: who signs, and handing a signer's turn to someone else. */
public class DocumentListLoader {

    /** Hands the signer's place on the step to the user picked (selected), keeping the signature given so far. */
    public void reassignSignee(String binderId, String stepItemId, SigningRequest signee, String selected, String signature,
                               ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_SIGNING_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binderId);
        req.setItemId(signee.getId());
        req.addParam("actor", selected);
        req.addParam("step", stepItemId);
        if (signature != null) req.addParam("signature", signature);
        ClientFactory.getApiClient().send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }
}

package app.meet;

import java.util.UUID;

import java.util.ArrayList;
import java.util.List;

import app.core.ClientFactory;
import app.model.Binder2;
import app.model.Document2;
import app.model.Element2;
import app.model.SigningRequest;
import app.protocol.ApiRequest;
import model.DocumentSource;

/**
 * Signing requests of the binders' signature files: who signs, and handing a signer's turn to
 * someone else. As a ListingService it lists one signature document (queryContacts, then
 * loadContactItems) for the page pager: the document as a Binder2 whose reference files are its own.
 */
public class DocumentListLoader implements ListingService {
    private String binderId;
    private String documentId;
    private ContactListener listener;

    @Override
    public void queryContacts(Document2 query, ContactListener callback) {
        binderId = query != null ? query.getBinderId() : null;
        documentId = query != null ? query.getId() : null;
        listener = callback;
    }

    /** The document the pager opens by itself. */
    public void queryContacts(DocumentSource source, ContactListener callback) {
        binderId = source != null ? source.getObjectId() : null;
        documentId = source != null ? source.getId() : null;
        listener = callback;
    }

    @Override
    public void loadContactItems(ResultCallback<List<Binder2>> resultCallback) {
        if (resultCallback == null) return;
        if (documentId == null) {
            resultCallback.onError3(app.protocol.ApiResponse.ERROR_NOT_FOUND, "no document");
            return;
        }
        List<Binder2> items = new ArrayList<>();
        items.add(new Binder2(binderId, documentId));
        resultCallback.onSuccess(items);
    }

    @Override
    public void release() {
        listener = null;
        binderId = null;
        documentId = null;
    }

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

    /**
     * Stores svgTag as the element's SVG (a text area with its field value resolved); with notify
     * the service pushes the change to the element's subscribers.
     */
    public void loadElement(Element2 element, String svgTag, boolean notify, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(element.getBinderId());
        req.setItemId(element.getId());
        req.addParam("svg_tag", svgTag);
        req.addParam("notify", notify);
        ClientFactory.getApiClient().send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }
}

package app.meet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import app.core.ClientFactory;
import app.model.Binder2;
import app.model.Document2;
import app.model.Element2;
import app.model.PageElement;
import app.model.SigneeElements;
import app.model.SigningRequest;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import model.DocumentSource;

/**
 * Signing requests of the binders' signature files: who signs, and handing a signer's turn to
 * someone else. As a ListingService it lists one signature document (queryContacts, then
 * loadContactItems) for the page pager: the document as a Binder2 whose reference files are its own.
 */
public class DocumentListLoader implements ListingService {
    private String binderId;
    private String documentId;

    @Override
    public void queryContacts(Document2 query, ContactListener callback) {
        binderId = query != null ? query.getBinderId() : null;
        documentId = query != null ? query.getId() : null;
    }

    /** The document the pager opens by itself. */
    public void queryContacts(DocumentSource source, ContactListener callback) {
        binderId = source != null ? source.getObjectId() : null;
        documentId = source != null ? source.getId() : null;
    }

    @Override
    public void loadContactItems(ResultCallback<List<Binder2>> resultCallback) {
        if (resultCallback == null) return;
        if (documentId == null) {
            resultCallback.onError3(ApiResponse.ERROR_NOT_FOUND, "no document");
            return;
        }
        List<Binder2> items = new ArrayList<>();
        items.add(new Binder2(binderId, documentId));
        resultCallback.onSuccess(items);
    }

    @Override
    public void release() {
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

    /**
     * Copies the sign document docId of fromBinderId, with its signees and their fields, into
     * toBinderId (the signer's own binder when one signs a document by oneself); answers the copy.
     */
    public void createSignDocument(String fromBinderId, String toBinderId, String docId, boolean copyFields,
                                   ResultCallback<Document2> callback) {
        ApiRequest req = request("BOARD_COPY_SIGNATURE", fromBinderId, docId);
        req.addParam("to_board_id", toBinderId);
        req.addParam("copy_annotations", copyFields);
        send(req, callback, data -> {
            Document2 copy = new Document2();
            copy.setId(data.getString("signature_id"));
            copy.setBinderId(toBinderId);
            return copy;
        });
    }

    /** Done preparing the document: its signing starts (the service sets it in progress). */
    public void finalizeDocument(Document2 document, ResultCallback<Void> callback) {
        send(request("START_SIGNATURE", document.getBinderId(), document.getId()), callback, null);
    }

    /**
     * Changes the document's signees: add makes one for each user id, update gives an existing
     * signee (signee id) its user, order number and fields, remove drops the signees named.
     */
    public void updateFields(Document2 document, List<SigneeElements> add, List<SigneeElements> update,
                             List<SigneeElements> remove, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_SIGNATURE_SIGNEES", document.getBinderId(), document.getId());
        req.addParam("add", signees(add));
        req.addParam("update", signees(update));
        req.addParam("remove", signees(remove));
        send(req, callback, null);
    }

    /**
     * Places new fields (add: page, SVG and type of each), changes placed ones (update) or takes
     * them away (remove), each named by its page and element; answers the fields placed, each
     * with the element id the service gave it.
     */
    public void saveSignatures(Document2 document, List<PageElement> add, List<PageElement> update,
                               List<PageElement> remove, ResultCallback<List<PageElement>> callback) {
        ApiRequest req = request("UPDATE_SIGNATURE_ELEMENTS", document.getBinderId(), document.getId());
        req.addParam("add", elements(add));
        req.addParam("update", elements(update));
        req.addParam("remove", elements(remove));
        send(req, callback, data -> {
            List<PageElement> placed = new ArrayList<>();
            for (ResponseData d : data.getList("added")) {
                PageElement e = new PageElement();
                e.setElementId(d.getString("element_id"));
                e.setPageId(d.getString("page_id"));
                e.setClientUuid(d.getString("client_uuid"));
                placed.add(e);
            }
            return placed;
        });
    }

    /** The document's signees change as updateFields says. */
    public void load(Document2 document, List<SigneeElements> add, List<SigneeElements> update,
                     List<SigneeElements> remove, ResultCallback<Void> callback) {
        updateFields(document, add, update, remove, callback);
    }

    /** The document's fields change as saveSignatures says; answers the fields placed. */
    public void loadElements(Document2 document, List<PageElement> add, List<PageElement> update,
                             List<PageElement> remove, ResultCallback<List<PageElement>> callback) {
        saveSignatures(document, add, update, remove, callback);
    }

    /** Copies the sign document docId of fromBinderId into toBinderId (createSignDocument). */
    public void copyFile(String fromBinderId, String toBinderId, String docId, boolean copyFields,
                         ResultCallback<Document2> callback) {
        createSignDocument(fromBinderId, toBinderId, docId, copyFields, callback);
    }

    /**
     * The fields of a signer left out of the request (all on page pageId of the document in
     * binderId) are taken off the document.
     */
    public void assignElements(String binderId, String pageId, List<? extends Element2> elements,
                               ResultCallback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        List<Map<String, Object>> remove = new ArrayList<>();
        for (Element2 e : elements) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("page_id", pageId);
            m.put("element_id", e.getId());
            remove.add(m);
        }
        ApiRequest req = request("UPDATE_SIGNATURE_ELEMENTS", binderId, elements.get(0).getString("signature_id"));
        req.addParam("remove", remove);
        send(req, callback, null);
    }

    /** The signees left out of the request (signeeIds) are taken off the document. */
    public void sendAssignedSigners(List<String> signeeIds, Document2 document, ResultCallback<Void> callback) {
        List<Map<String, Object>> remove = new ArrayList<>();
        for (String id : signeeIds) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("signee_id", id);
            remove.add(m);
        }
        ApiRequest req = request("UPDATE_SIGNATURE_SIGNEES", document.getBinderId(), document.getId());
        req.addParam("remove", remove);
        send(req, callback, null);
    }

    /** Each signee (signeeIds) of the document docId in binderId gets the user at the same place of userIds. */
    public void sendSigners(String binderId, String docId, List<String> signeeIds, List<String> userIds,
                            ResultCallback<Void> callback) {
        List<Map<String, Object>> update = new ArrayList<>();
        for (int i = 0; i < signeeIds.size() && i < userIds.size(); i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("signee_id", signeeIds.get(i));
            m.put("user_id", userIds.get(i));
            update.add(m);
        }
        ApiRequest req = request("UPDATE_SIGNATURE_SIGNEES", binderId, docId);
        req.addParam("update", update);
        send(req, callback, null);
    }

    /** The document goes into its binder under fileName (a name no other file there has). */
    public void attachFile(Document2 document, String fileName, String folderId, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_BOARD_SIGNATURE", document.getBinderId(), document.getId());
        req.setParentId(document.getId());
        req.addParam("name", fileName);
        if (folderId != null) req.addParam("folder_id", folderId);
        send(req, callback, null);
    }

    private static List<Map<String, Object>> signees(List<SigneeElements> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (list == null) return out;
        for (SigneeElements e : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("signee_id", e.getSigneeId());
            m.put("user_id", e.getUserId());
            m.put("order_number", e.getOrderNumber());
            m.put("elements", e.getElements());
            out.add(m);
        }
        return out;
    }

    private static List<Map<String, Object>> elements(List<PageElement> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (list == null) return out;
        for (PageElement e : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("page_id", e.getPageId());
            m.put("element_id", e.getElementId());
            m.put("svg_tag", e.getSvgTag());
            m.put("type", e.getType());
            m.put("client_uuid", e.getClientUuid());
            out.add(m);
        }
        return out;
    }

    private static ApiRequest request(String type, String binderId, String itemId) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binderId);
        req.setItemId(itemId);
        return req;
    }

    private static <T> void send(ApiRequest req, ResultCallback<T> callback,
                                 Function<ResponseData, T> make) {
        ClientFactory.getApiClient().send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(make == null ? null : make.apply(resp.getData()));
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }
}

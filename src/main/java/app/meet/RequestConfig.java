package app.meet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

import app.access.AccessLevel;
import app.api.ApiClient;
import app.core.ClientFactory;
import app.core.Filter2;
import app.flow2.TextMessagePayload;
import app.listener.ConnectionListener;
import app.listener.StringListener;
import app.model.BinderEntity;
import app.model.Comment;
import app.model.CommentPosition;
import app.model.Element2;
import app.model.Page;
import app.model.SignatureElement;
import app.model.SigningRequest;
import app.model.User;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * One page's annotations (elements), comments, comment positions and signing requests, through the
 * core client: the page's board keeps them in its "elements", "comments", "positions" and
 * "signing_requests" collections. A message goes out only when the message filter, if any, lets
 * its payload pass; the static methods are the steps that send once that is known.
 */
public class RequestConfig implements MeetingApi {
    private final ApiClient client = ClientFactory.getApiClient();
    private Page page;
    private MeetingListener listener;
    private ResultCallback<List<Element2>> elementsListener;
    private SendListener sendListener;
    private Filter2<TextMessagePayload> filter;
    private Object delegate;
    private String subscriptionId;

    @Override
    public void init(Page page, MeetingListener listener) {
        this.page = page;
        this.listener = listener;
    }

    @Override
    public void setListener(Page page, MeetingListener meetingListener) {
        init(page, meetingListener);
        subscribe();
    }

    @Override
    public void setElementsListener(ResultCallback<List<Element2>> callback) {
        elementsListener = callback;
        subscribe();
    }

    @Override
    public void setSendListener(SendListener listener) {
        sendListener = listener;
    }

    @Override
    public void setDelegate(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public void addConnectionListener(ConnectionListener connectionListener) {
    }

    @Override
    public void setMessageFilter(Filter2<TextMessagePayload> textMessagePayloadFilter2) {
        filter = textMessagePayloadFilter2;
    }

    private String boardId() {
        return page == null ? null : page.getBoardId();
    }

    private String pageId() {
        return page == null ? null : page.getId();
    }

    private ApiRequest request(String type) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(boardId());
        return req;
    }

    /** Sends req and answers the callback: with the item the answer names, made by make, or null. */
    private <T> void send(ApiRequest req, ResultCallback<T> callback, Function<String, T> make) {
        if (page == null) {
            if (callback != null) callback.onError3(400, "no page");
            return;
        }
        client.send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) {
                callback.onSuccess(make == null ? null : make.apply(resp.getData().getString("id")));
            } else {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    /** One callback for n requests: callback hears once all have answered, of the first failure if any. */
    private ResultCallback<Void> joined(int n, ResultCallback<Void> callback) {
        return new ResultCallback<Void>() {
            private int left = n;
            private Integer code;
            private String message;

            @Override
            public synchronized void onSuccess(Void v) {
                answered();
            }

            @Override
            public synchronized void onError3(int c, String m) {
                if (code == null) {
                    code = c;
                    message = m;
                }
                answered();
            }

            private void answered() {
                if (--left > 0 || callback == null) return;
                if (code == null) callback.onSuccess(null);
                else callback.onError3(code, message);
            }
        };
    }

    private <T extends BinderEntity> T item(T entity, String id) {
        entity.setBinderId(boardId());
        entity.setItemId(id);
        return entity;
    }

    /** The page's items of one collection, in the order stored. */
    private List<String> pageItems(List<ResponseData> items) {
        List<String> ids = new ArrayList<>();
        for (ResponseData d : items) {
            if (pageId().equals(d.getString("page_id"))) ids.add(d.getString("id"));
        }
        return ids;
    }

    private List<Element2> elements(List<String> ids) {
        List<Element2> out = new ArrayList<>();
        for (String id : ids) out.add(item(new Element2(), id));
        return out;
    }

    /** Watches the page's elements: the listeners hear of each one added, changed or removed. */
    private void subscribe() {
        if (page == null || subscriptionId != null || (listener == null && elementsListener == null)) return;
        subscriptionId = UUID.randomUUID().toString();
        client.registerSubscribeCallback(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onResponse(ApiResponse resp, String msg) {
                if (!resp.isSuccess()) return;
                List<Element2> all = elements(pageItems(resp.getData().getList("elements")));
                if (listener != null) listener.onOpened();
                if (elementsListener != null) elementsListener.onSuccess(all);
            }

            @Override
            public void onUpdate(ApiResponse resp, String msg) {
                List<String> added = new ArrayList<>(), changed = new ArrayList<>(), removed = new ArrayList<>();
                for (ResponseData d : resp.getData().getList("elements")) {
                    String op = d.getString("operation");
                    // a deletion's change names no page, so it is kept
                    if (!"DELETE".equals(op) && !pageId().equals(d.getString("page_id"))) continue;
                    ("ADD".equals(op) ? added : "DELETE".equals(op) ? removed : changed).add(d.getString("id"));
                }
                if (listener != null) {
                    if (!added.isEmpty()) listener.onElementsAdded(elements(added));
                    if (!changed.isEmpty()) listener.onElementsChanged(elements(changed));
                    if (!removed.isEmpty()) listener.onElementsRemoved(elements(removed));
                }
                if (elementsListener != null) listElements(elementsListener);
            }
        });
        ApiRequest req = request("RETRIEVE_LIST");
        req.setRequestId(subscriptionId);
        req.addParam("property", "elements");
        req.setSubscribe(true);
        client.sendSubscribeRequest(req);
    }

    @Override
    public void reconnect() {
        if (subscriptionId != null) client.cancelSubscribe(subscriptionId);
        subscriptionId = null;
        subscribe();
        if (listener != null) listener.onReconnected();
    }

    @Override
    public void close() {
        if (subscriptionId != null) client.cancelSubscribe(subscriptionId);
        subscriptionId = null;
        if (listener != null) listener.onClosed();
        listener = null;
        elementsListener = null;
        sendListener = null;
    }

    // ---- elements ----

    private void list(String property, ResultCallback<List<String>> callback) {
        ApiRequest req = request("RETRIEVE_LIST");
        req.addParam("property", property);
        client.send(req, (resp, id) -> {
            if (resp.isSuccess()) callback.onSuccess(pageItems(resp.getData().getList(property)));
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    @Override
    public void listElements(ResultCallback<List<Element2>> callback) {
        list("elements", new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> ids) {
                callback.onSuccess(elements(ids));
            }

            @Override
            public void onError3(int code, String message) {
                callback.onError3(code, message);
            }
        });
    }

    @Override
    public void listPositions(ResultCallback<List<CommentPosition>> callback) {
        list("positions", new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> ids) {
                List<CommentPosition> out = new ArrayList<>();
                for (String id : ids) out.add(item(new CommentPosition(), id));
                callback.onSuccess(out);
            }

            @Override
            public void onError3(int code, String message) {
                callback.onError3(code, message);
            }
        });
    }

    @Override
    public void createElement(String binderId, int pageType, List<String> pageData, List<String> userIds, ResultCallback<Element2> callback, boolean showNotification) {
        ApiRequest req = request("CREATE_PAGE_ELEMENT");
        req.addParam("page_id", pageId());
        req.addParam("type", pageType);
        req.addParam("svg_tag", pageData == null ? null : String.join("", pageData));
        req.addParam("user_ids", userIds);
        req.addParam("show_notification", showNotification);
        send(req, callback, id -> item(new Element2(), id));
    }

    @Override
    public void updateElement(Element2 element, String elementId, List<String> userList, List<String> commentList, ResultCallback<Element2> callback) {
        ApiRequest req = request("UPDATE_PAGE_ELEMENT");
        req.setItemId(element.getId());
        req.addParam("data", elementId);
        req.addParam("user_ids", userList);
        req.addParam("comments", commentList);
        send(req, callback, id -> element);
    }

    @Override
    public void saveElement(Element2 element, String id, List<String> userList, List<String> commentList, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_PAGE_ELEMENT");
        req.setItemId(element.getId());
        req.addParam("svg_tag", id);
        req.addParam("user_ids", userList);
        req.addParam("comments", commentList);
        send(req, callback, null);
    }

    @Override
    public void getElement(String id, int index, ResultCallback<Element2> callback, boolean fetchFromNetwork) {
        Element2 element = item(new Element2(), id);
        if (element.exists()) callback.onSuccess(element);
        else callback.onError3(404, "no such element");
    }

    @Override
    public void fetchElement(String id, int index, ResultCallback<Element2> callback) {
        getElement(id, index, callback, true);
    }

    @Override
    public void removeElement(Element2 element, ResultCallback<Void> callback) {
        deleteElements(Collections.singletonList(element), callback);
    }

    @Override
    public void deleteElement(Element2 element, ResultCallback<Void> callback) {
        removeElement(element, callback);
    }

    @Override
    public void deleteElements(List<Element2> list, ResultCallback<Void> callback) {
        ResultCallback<Void> each = joined(list.size(), callback);
        for (int i = 0; i < list.size(); i++) {
            ApiRequest req = request("DELETE_PAGE_ELEMENT");
            req.setItemId(list.get(i).getId());
            send(req, each, null);
        }
    }

    @Override
    public void clearAll(ResultCallback<Void> callback) {
        listElements(new ResultCallback<List<Element2>>() {
            @Override
            public void onSuccess(List<Element2> all) {
                if (all.isEmpty()) callback.onSuccess(null);
                else deleteElements(all, callback);
            }

            @Override
            public void onError3(int code, String message) {
                callback.onError3(code, message);
            }
        });
    }

    @Override
    public void syncAll(ResultCallback<Void> callback) {
        listElements(new ResultCallback<List<Element2>>() {
            @Override
            public void onSuccess(List<Element2> all) {
                if (elementsListener != null) elementsListener.onSuccess(all);
                callback.onSuccess(null);
            }

            @Override
            public void onError3(int code, String message) {
                callback.onError3(code, message);
            }
        });
    }

    // ---- signatures and signing requests ----

    private void sign(SignatureElement element, String firstName, String lastName, String phone, Boolean signed, Boolean lastPage, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_PAGE_ELEMENT");
        req.setItemId(element.getId());
        req.addParam("first_name", firstName);
        req.addParam("last_name", lastName);
        req.addParam("phone", phone);
        if (signed != null) req.addParam("is_signed", signed);
        if (lastPage != null) req.addParam("is_last_page", lastPage);
        send(req, callback, null);
    }

    @Override
    public void updateSignatureValue(SignatureElement signatureElement, String firstName, String lastName, String phone, ResultCallback<Void> callback) {
        sign(signatureElement, firstName, lastName, phone, null, null, callback);
    }

    @Override
    public void updateSignature(SignatureElement signatureElement, String firstName, String lastName, String phone, ResultCallback<Void> callback) {
        sign(signatureElement, firstName, lastName, phone, true, null, callback);
    }

    @Override
    public void updateSignatureFlag(SignatureElement signatureElement, String firstName, String lastName, String phone, boolean lastPage, ResultCallback<Void> callback) {
        sign(signatureElement, firstName, lastName, phone, true, lastPage, callback);
    }

    @Override
    public void createRequest(User user, ResultCallback<SigningRequest> callback) {
        ApiRequest req = request("CREATE_SIGNING_REQUEST");
        req.addParam("page_id", pageId());
        req.addParam("user_id", user.getUserId());
        send(req, callback, id -> item(new SigningRequest(), id));
    }

    @Override
    public void updateRequest(SigningRequest signingRequest, String id, String timezone, String time, int type, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_SIGNING_REQUEST");
        req.setItemId(signingRequest.getId());
        req.addParam("user_id", id);
        req.addParam("timezone", timezone);
        req.addParam("time", time);
        req.addParam("type", type);
        send(req, callback, null);
    }

    @Override
    public void updateSigningRequest(Element2 element, SigningRequest signingRequest, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_PAGE_ELEMENT");
        req.setItemId(element.getId());
        req.addParam("signing_request_id", signingRequest.getId());
        send(req, callback, null);
    }

    @Override
    public void removeSigningRequest(SigningRequest signingRequest, ResultCallback<Void> callback) {
        ApiRequest req = request("DELETE_SIGNING_REQUEST");
        req.setItemId(signingRequest.getId());
        send(req, callback, null);
    }

    @Override
    public void deleteRequest(int requestId, ResultCallback<Void> callback) {
        ApiRequest req = request("DELETE_SIGNING_REQUEST");
        req.addParam("sequence", requestId);
        send(req, callback, null);
    }

    /**
     * Stamps the signer's signature image (imagePath, uploaded as name) with its text and rotation
     * on each of the signee's fields; the callback hears once the last one is stamped.
     */
    public void submit(SigningRequest signee, String imagePath, String name, String text, int rotation, ResultCallback<Void> callback) {
        List<SignatureElement> fields = signee == null ? null : signee.getElements();
        if (fields == null || fields.isEmpty()) {
            callback.onError3(404, "no fields to sign");
            return;
        }
        ResultCallback<Void> each = joined(fields.size(), callback);
        for (int i = 0; i < fields.size(); i++) {
            ApiRequest req = request("UPDATE_PAGE_ELEMENT");
            req.setBinderId(signee.getBinderId());
            req.setItemId(fields.get(i).getId());
            req.addParam("image_path", imagePath);
            req.addParam("image_name", name);
            req.addParam("text", text);
            req.addParam("rotation", rotation);
            req.addParam("is_signed", true);
            send(req, each, null);
        }
    }

    // ---- the page ----

    @Override
    public void updatePage(Page page, boolean pageEditState, ResultCallback<Void> callback) {
        if (this.page == null) this.page = page;
        ApiRequest req = request("UPDATE_PAGE");
        req.setItemId(page.getId());
        req.addParam("auto_save", pageEditState);
        send(req, callback, null);
    }

    /** Turns a note page's auto-save on or off: its auto_save_note page tag, "1" or "0". */
    public void updateNoteAutoSave(Page page, boolean enabled, ResultCallback<Void> callback) {
        JSONObject tags = new JSONObject((Map<?, ?>) page.getPageTags());
        try {
            tags.put("auto_save_note", enabled ? "1" : "0");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ApiRequest req = new ApiRequest("BOARD_UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(page.getObjectId());
        req.setItemId(page.getId());
        req.put("page_tags", tags.toString());
        ClientFactory.get().send(req, (resp, msg) -> {
            if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                callback.onSuccess(null);
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    @Override
    public void setEnabled(String status, boolean isEnabled, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_PAGE");
        req.setItemId(pageId());
        req.addParam(status, isEnabled);
        send(req, callback, null);
    }

    @Override
    public void updateEditorType(int editorType, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_PAGE");
        req.setItemId(pageId());
        req.addParam("editor_type", editorType);
        send(req, callback, null);
    }

    // ---- comments ----

    /** Hands next the text to send: the payload's, or null when the message filter stops it. */
    private void allow(TextMessagePayload payload, String text, StringListener next) {
        if (payload != null && filter != null && !filter.accept(payload)) {
            next.run(null);
        } else {
            next.run(payload != null && payload.getContent() != null ? payload.getContent() : text);
        }
    }

    private ApiRequest comment(String type, String text, String richText, List<String> mentions) {
        ApiRequest req = request(type);
        req.addParam("page_id", pageId());
        req.addParam("text", text);
        req.addParam("rich_text", richText);
        req.addParam("mentions", mentions);
        return req;
    }

    private void sent(Comment comment, String text) {
        // The command carries this manager, the comment and its text.
        if (sendListener != null) sendListener.onSent(new TextMessagePayload(text),
                new SearchParams(this, comment, 0, 0, text, null, null, null, null, null));
    }

    @Override
    public void createComment(String text, String richText, List<String> mentions, String voicePath, long duration, ResultCallback<Comment> callback) {
        ApiRequest req = comment("CREATE_COMMENT", text, richText, mentions);
        req.addParam("voice_path", voicePath);
        req.addParam("duration", duration);
        send(req, callback, id -> {
            Comment c = item(new Comment(), id);
            sent(c, text);
            return c;
        });
    }

    @Override
    public void replyComment(String id, String content, List<String> userList, String parentCommentId, long timestamp, Comment comment, AccessLevel accessLevel, TextMessagePayload textMessagePayload, ResultCallback<Comment> callback) {
        allow(textMessagePayload, content, new BoardFeedCallback(this, accessLevel, id, content, userList, parentCommentId, timestamp, comment, textMessagePayload, callback));
    }

    /** replyComment's step once the text is known (null: the filter stopped it). */
    static void onBoardFeedResult(RequestConfig owner, AccessLevel params, String richText, String content, List mentions,
                                  String parentCommentId, long timestamp, Comment comment, TextMessagePayload payload,
                                  ResultCallback callback, String text) {
        if (text == null) {
            if (callback != null) callback.onError3(403, "message not allowed");
            return;
        }
        ApiRequest req = owner.comment("CREATE_COMMENT", text, richText, mentions);
        req.addParam("parent_id", parentCommentId != null ? parentCommentId : comment == null ? null : comment.getId());
        req.addParam("client_time", timestamp);
        req.addParam("custom_info", params == null ? null : params.getCustomInfo());
        owner.send(req, callback, id -> {
            Comment c = owner.item(new Comment(), id);
            owner.sent(c, text);
            return c;
        });
    }

    @Override
    public void updateComment(Comment comment, String commentText, String richText, List<String> userList, ResultCallback<Void> callback) {
        ApiRequest req = comment("UPDATE_COMMENT", commentText, richText, userList);
        req.setItemId(comment.getId());
        send(req, callback, null);
    }

    @Override
    public void updateComment(Comment comment, int timestamp, int userId, String userName, String userEmail, List<String> userList, AccessLevel accessLevel, TextMessagePayload textMessagePayload, ResultCallback<Void> callback) {
        allow(textMessagePayload, userName, new ActivityQueryCallback(this, accessLevel, comment, timestamp, userId, userName, userEmail, userList, textMessagePayload, callback));
    }

    /** The nine-argument updateComment's step once the text is known: text and rich text replace the comment's. */
    static void onActivityQueryResult(RequestConfig owner, AccessLevel params, Comment comment, int offset, int limit,
                                      String content, String richText, List mentions, TextMessagePayload payload,
                                      ResultCallback callback, String text) {
        if (text == null) {
            if (callback != null) callback.onError3(403, "message not allowed");
            return;
        }
        ApiRequest req = owner.comment("UPDATE_COMMENT", text, richText, mentions);
        req.setItemId(comment.getId());
        owner.send(req, callback, null);
    }

    @Override
    public void deleteComment(Comment comment, ResultCallback<Void> callback) {
        ApiRequest req = request("DELETE_COMMENT");
        req.setItemId(comment.getId());
        send(req, callback, null);
    }

    @Override
    public void deleteById(long id, ResultCallback<Void> callback) {
        ApiRequest req = request("DELETE_COMMENT");
        req.setItemId(String.valueOf(id));
        send(req, callback, null);
    }

    // ---- comment positions: a comment pinned at x, y on the page ----

    @Override
    public void addPosition(int x, int y, String text, String richText, String userId, long timestamp, List<String> userList, AccessLevel accessLevel, TextMessagePayload textMessagePayload, ResultCallback<CommentPosition> callback) {
        allow(textMessagePayload, text, new MentionFeedCallback(this, accessLevel, x, y, text, richText, userId, timestamp, userList, textMessagePayload, callback));
    }

    static void onMentionFeedResult(RequestConfig owner, AccessLevel params, int x, int y, String content, String richText,
                                    String userId, long timestamp, List mentions, TextMessagePayload payload,
                                    ResultCallback callback, String text) {
        if (text == null) {
            if (callback != null) callback.onError3(403, "message not allowed");
            return;
        }
        ApiRequest req = owner.comment("CREATE_COMMENT_POSITION", text, richText, mentions);
        req.addParam("x", x);
        req.addParam("y", y);
        req.addParam("client_time", timestamp);
        owner.send(req, callback, id -> owner.item(new CommentPosition(), id));
    }

    @Override
    public void deleteByKey(String id, ResultCallback<Void> callback) {
        ApiRequest req = request("DELETE_COMMENT_POSITION");
        req.setItemId(id);
        send(req, callback, null);
    }
}

package app.meet;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.access.AccessLevel;
import app.api.ApiClient;
import app.core.ClientFactory;
import app.core.Filter2;
import app.flow2.TextMessagePayload;
import app.listener.ConnectionListener;
import app.model.Attachment;
import app.model.Comment;
import app.model.Feed;
import app.model.Item;
import app.model.Room;
import app.model.Task;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * The message feed of one conversation, as the chat screens use it: the feeds of the board the
 * Room names, kept current by a subscription, and the requests that post, edit, flag and delete
 * messages. Feeds are reported to the RelationListener as they arrive, change and go.
 */
public class RelationServiceImpl implements RelationService {

    protected final ApiClient client;
    protected String boardId;
    private RelationListener listener;
    private ConnectionListener connectionListener;
    private Filter2<TextMessagePayload> filter;
    private String subscriptionId;
    private final Map<String, Feed> feeds = new LinkedHashMap<>();

    public RelationServiceImpl() {
        this(ClientFactory.getClient());
    }

    public RelationServiceImpl(ApiClient client) {
        this.client = client;
    }

    /** The feeds this service reports; all of the board's by default. */
    protected boolean accept(Feed feed) {
        return filter == null || feed.getBoardComment() == null
                || filter.accept(new TextMessagePayload(feed.getBoardComment().getText()));
    }

    @Override
    public Feed findContact(String id) {
        return feeds.get(id);
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    @Override
    public void subscribe(Filter2<TextMessagePayload> filter) {
        this.filter = filter;
    }

    @Override
    public void observeGroups(Room feed, RelationListener listener) {
        reset();
        this.boardId = TextUtils.isEmpty(feed.getBinderId()) ? feed.getId() : feed.getBinderId();
        this.listener = listener;
        subscriptionId = UUID.randomUUID().toString();
        client.listen(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse response, String requestId) {
                if (!response.isSuccess()) {
                    if (RelationServiceImpl.this.listener != null) {
                        RelationServiceImpl.this.listener.onComplete();
                    }
                    return;
                }
                List<Feed> added = toFeeds(response.getData());
                if (connectionListener != null) {
                    connectionListener.onConnected();
                }
                if (RelationServiceImpl.this.listener != null) {
                    RelationServiceImpl.this.listener.onContactsAdded(added);
                    RelationServiceImpl.this.listener.onComplete();
                }
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                onFeedsChanged(response.getData());
            }
        });
        ApiRequest req = feedsRequest();
        req.setRequestId(subscriptionId);
        client.subscribe(req);
    }

    private ApiRequest feedsRequest() {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setObjectId(boardId);
        req.addParam("property", "feeds");
        return req;
    }

    private List<Feed> toFeeds(ResponseData data) {
        List<Feed> result = new ArrayList<>();
        if (data == null || data.getList("feeds") == null) {
            return result;
        }
        for (ResponseData d : data.getList("feeds")) {
            Feed feed = Feed.create(d.getString("id"), boardId);
            if (accept(feed)) {
                feeds.put(feed.getId(), feed);
                result.add(feed);
            }
        }
        return result;
    }

    private void onFeedsChanged(ResponseData data) {
        List<Feed> added = new ArrayList<>();
        List<Feed> updated = new ArrayList<>();
        List<Feed> removed = new ArrayList<>();
        if (data != null && data.getList("feeds") != null) {
            for (ResponseData d : data.getList("feeds")) {
                String id = d.getString("id");
                String op = d.getString("operation");
                if ("DELETE".equals(op)) {
                    Feed gone = feeds.remove(id);
                    removed.add(gone != null ? gone : Feed.create(id, boardId));
                } else {
                    Feed feed = feeds.containsKey(id) ? feeds.get(id) : Feed.create(id, boardId);
                    if (!accept(feed)) {
                        continue;
                    }
                    (feeds.put(id, feed) == null ? added : updated).add(feed);
                }
            }
        }
        if (listener == null) {
            return;
        }
        if (!added.isEmpty()) listener.onContactsAdded(added);
        if (!updated.isEmpty()) listener.onContactsUpdated(updated);
        if (!removed.isEmpty()) listener.onContactsRemoved(removed);
    }

    @Override
    public void listContacts(ResultCallback<Collection<Feed>> callback) {
        if (subscriptionId != null && !feeds.isEmpty()) {
            callback.onSuccess(new ArrayList<>(feeds.values()));
        } else {
            loadContacts(callback);
        }
    }

    @Override
    public void loadContacts(ResultCallback<Collection<Feed>> callback) {
        loadContactsPage(null, null, null, callback);
    }

    @Override
    public void loadContactsPage(Long from, Integer offset, Integer limit, ResultCallback<Collection<Feed>> callback) {
        client.sendRequest(feedsRequest(), (response, reqId) -> {
            if (!response.isSuccess()) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
                return;
            }
            List<Feed> page = new ArrayList<>();
            int skip = offset == null ? 0 : offset;
            for (Feed feed : toFeeds(response.getData())) {
                if (from != null && feed.getCreatedTime() < from) continue;
                if (skip-- > 0) continue;
                if (limit != null && page.size() >= limit) break;
                page.add(feed);
            }
            callback.onSuccess(page);
        });
    }

    /** Posts a message; the callback gets its feed. */
    private void post(String boardId, String text, String originalText, List<String> mentions, String customInfo,
                      ResultCallback<Feed> callback) {
        post(boardId, text, originalText, mentions, customInfo, null, callback);
    }

    private void post(String boardId, String text, String originalText, List<String> mentions, String customInfo,
                      String replyTo, ResultCallback<Feed> callback) {
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.setBinderId(boardId);
        req.addParam("text", text);
        if (!TextUtils.isEmpty(replyTo)) req.addParam("reply_to", replyTo);
        if (!TextUtils.isEmpty(originalText)) req.addParam("original_text", originalText);
        if (mentions != null && !mentions.isEmpty()) req.addParam("mentioned_user_ids", new ArrayList<>(mentions));
        if (!TextUtils.isEmpty(customInfo)) req.addParam("custom_info", customInfo);
        client.sendRequest(req, (response, reqId) -> {
            if (callback == null) return;
            if (response.isSuccess()) {
                callback.onSuccess(Feed.create(response.getData().getString("feed_id"), boardId));
            } else {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /** Sends a request about this board and answers the callback with success or the error. */
    private void send(ApiRequest req, ResultCallback<Void> callback) {
        if (req.getBinderId() == null) req.setBinderId(boardId);
        client.sendRequest(req, (response, reqId) -> {
            if (callback == null) return;
            if (response.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /** Replaces the text of the message the feed carries. */
    private void editText(Feed feed, String text, String originalText, ResultCallback<Void> callback) {
        Comment comment = feed.getBoardComment();
        if (comment == null) {
            if (callback != null) callback.onError3(ApiResponse.ERROR_NOT_FOUND, "not a message");
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_COMMENT");
        req.setItemId(comment.getId());
        req.addParam("text", text);
        if (!TextUtils.isEmpty(originalText)) req.addParam("original_text", originalText);
        send(req, callback);
    }

    private void updateFeed(Feed feed, String key, Object value, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_FEED");
        req.setItemId(feed.getId());
        req.addParam(key, value);
        send(req, callback);
    }

    @Override
    public void sendInvite(Comment invite, ResultCallback<Void> callback) {
        post(boardId, invite.getText(), null, null, null, new ResultCallback<Feed>() {
            @Override
            public void onSuccess(Feed feed) {
                callback.onSuccess(null);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    @Override
    public void cancelInvite(Comment invite, ResultCallback<Void> callback) {
        for (Feed feed : feeds.values()) {
            if (feed.getBoardComment() != null && TextUtils.equals(feed.getBoardComment().getId(), invite.getId())) {
                deleteContact(feed, callback);
                return;
            }
        }
        callback.onError3(ApiResponse.ERROR_NOT_FOUND, "no such message");
    }

    @Override
    public void deleteContact(Feed contact, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_FEED");
        req.setItemId(contact.getId());
        send(req, callback);
    }

    /** Renames the conversation. */
    @Override
    public void updateContactInfo(String name, String firstName, String lastName, String email, AccessLevel access, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD");
        req.addParam("name", TextUtils.isEmpty(name) ? (firstName + " " + lastName).trim() : name);
        send(req, callback);
    }

    @Override
    public void updateContact(Feed feed, String name, long updated, String welcomeMsg, Item type, AccessLevel rights, ResultCallback<Void> callback) {
        editText(feed, welcomeMsg, null, callback);
    }

    /** Answers a request to join (20 approves, 30 denies). */
    @Override
    public void setContactState(Feed contact, int type, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_UPDATE_REQUESTING_USER");
        req.setItemId(contact.getId());
        req.addParam("status", type);
        send(req, callback);
    }

    @Override
    public void updateContactNote(Feed contact, String welcomeMsg, AccessLevel rights, ResultCallback<Void> callback) {
        editText(contact, welcomeMsg, null, callback);
    }

    /** The address that opens the conversation at this message. */
    @Override
    public void fetchContactLink(Feed contact, ResultCallback<String> callback) {
        callback.onSuccess(SessionManager.getInstance().getServerUrl() + "/board/" + boardId + "/feed/" + contact.getId());
    }

    /** Forwards the message into another conversation. */
    @Override
    public void assignBoardRole(Feed contact, UserBinder binder, Attachment role, String channelName, ResultCallback<Void> callback) {
        Comment comment = contact.getBoardComment();
        post(binder.getBoardId(), comment == null ? channelName : comment.getText(), null, null, null, new ResultCallback<Feed>() {
            @Override
            public void onSuccess(Feed feed) {
                callback.onSuccess(null);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    /** Makes a to-do in the conversation, assigned to the given people. */
    @Deprecated
    @Override
    public void createChannel(String channelName, String welcomeMsg, List<String> emails, ResultCallback<Task> callback) {
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setBinderId(boardId);
        req.addParam("name", channelName);
        req.addParam("note", welcomeMsg);
        req.addParam("assignees", emails == null ? Collections.emptyList() : new ArrayList<>(emails));
        client.sendRequest(req, (response, reqId) -> {
            if (response.isSuccess()) {
                Task task = new Task();
                task.setBoardId(boardId);
                task.setId(response.getData().getString("todo_id"));
                callback.onSuccess(task);
            } else {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    @Override
    public void patchContact(Feed feed, String channelName, long account, String welcomeMessage, ResultCallback<Void> callback) {
        editText(feed, welcomeMessage, null, callback);
    }

    @Override
    public void setMuted(Feed contact, boolean flag, ResultCallback<Void> feed) {
        updateFeed(contact, "is_muted", flag, feed);
    }

    @Override
    public void updateUrlPreview(Feed feed, String preview, AccessLevel rights, ResultCallback<Void> callback) {
        updateFeed(feed, "url_preview", preview, callback);
    }

    @Override
    public void updateContactFlag(Feed feed, boolean flag, ResultCallback<Void> callback) {
        updateFeed(feed, "is_favorite", flag, callback);
    }

    /** Sends a text message: the text, the text as typed when it was rewritten, mentions, custom info. */
    @Override
    public void createContact(String activeWorkspace, String emailRevision, List<String> search, String folder, ResultCallback<Feed> callback) {
        post(boardId, activeWorkspace, emailRevision, search, folder, callback);
    }

    /** Edits the message of the given feed. */
    @Override
    public void createGroup(Feed activeWorkspace, String emailRevision, String name, List<String> search, boolean notify, String folder, AccessLevel rights, TextMessagePayload users, ResultCallback<Void> callback) {
        editText(activeWorkspace, emailRevision, name, callback);
    }

    @Override
    public void createContactWithMembers(String activeWorkspace, String emailRevision, List<String> search, String folder, Item itemType, AccessLevel rights, TextMessagePayload users, ResultCallback<Feed> callback) {
        post(boardId, activeWorkspace, emailRevision, search, folder, callback);
    }

    @Override
    public void replyTextMessage(Feed replyTo, String text, List<String> mentions, ResultCallback<Feed> callback) {
        post(boardId, text, null, mentions, null, replyTo == null ? null : replyTo.getId(), callback);
    }

    @Override
    public void sendVoiceMessage(Feed replyTo, String path, long duration, String replyId, ResultCallback<Void> callback) {
        File clip = new File(path);
        if (!clip.isFile()) {
            if (callback != null) callback.onError3(ApiResponse.ERROR_NOT_FOUND, "no recording at " + path);
            return;
        }
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.setBinderId(boardId);
        req.addParam("text", "");
        req.addParam("has_media", true);
        req.addParam("media_duration", duration);
        req.addParam("resource_path", clip.getAbsolutePath());
        req.addParam("resource_name", clip.getName());
        req.addParam("size", clip.length());
        String reply = !TextUtils.isEmpty(replyId) ? replyId : replyTo == null ? null : replyTo.getId();
        if (!TextUtils.isEmpty(reply)) req.addParam("reply_to", reply);
        send(req, callback);
    }

    @Override
    public void setUserContext(ConnectionListener provider) {
    }

    @Override
    public void setFileActionHandler(FileActionHandler handler) {
    }

    @Override
    public void reload(ResultCallback<Collection<Feed>> callback) {
        client.sendRequest(feedsRequest(), (response, reqId) -> {
            if (!response.isSuccess()) {
                if (callback != null) callback.onError3(response.getErrorCode(), response.getErrorMessage());
                return;
            }
            Map<String, Feed> old = new LinkedHashMap<>(feeds);
            feeds.clear();
            List<Feed> added = new ArrayList<>();
            for (Feed feed : toFeeds(response.getData())) {
                if (old.remove(feed.getId()) == null) added.add(feed);
            }
            List<Feed> removed = new ArrayList<>(old.values());
            if (listener != null) {
                if (!added.isEmpty()) listener.onContactsAdded(added);
                if (!removed.isEmpty()) listener.onContactsRemoved(removed);
            }
            if (callback != null) callback.onSuccess(new ArrayList<>(feeds.values()));
        });
    }

    @Override
    public void reset() {
        if (subscriptionId != null) {
            client.unsubscribe(subscriptionId);
            subscriptionId = null;
            if (connectionListener != null) {
                connectionListener.onDisconnected();
            }
        }
        feeds.clear();
    }
}

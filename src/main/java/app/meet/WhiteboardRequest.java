package app.meet;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import app.access.AccessLevel;
import app.api.ApiClient;
import app.content.ContentListener;
import app.core.ClientFactory;
import app.core.KeyCallback;
import app.listener.ConnectionListener;
import app.listener.StringListener;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * Puts content into a room (a board): files from a path or uri, images, links, web clips, web notes
 * and whiteboards, each as a file with its pages (UPLOAD_FILE). Before anything is sent, the custom
 * info that goes with it is resolved through the content provider (registerItemWithCallback), if
 * any; the static methods are those continuations.
 */
public class WhiteboardRequest implements ContentService {
    private final ApiClient client = ClientFactory.getApiClient();
    private Room room;
    private ContentListener listener;
    private ConnectionListener provider;
    private ContentOptions options;
    private String key;

    public void setRoom(Room room) {
        this.room = room;
    }

    @Override
    public void setListener(ContentListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        room = null;
        listener = null;
        provider = null;
    }

    public void cleanup() {
        release();
    }

    @Override
    public void registerItem(Room room) {
        this.room = room;
    }

    @Override
    public void registerItemWithCallback(Room room, ConnectionListener connectionListener) {
        if (room != null) this.room = room;
        provider = connectionListener;
    }

    @Override
    public void setOptions(ContentOptions options) {
        this.options = options;
    }

    /** A key the content is sent under (kept with each file made). */
    @Override
    public void setKey(String key, KeyCallback callback) {
        this.key = key;
    }

    /** Hands the item's custom info to next: from the content provider when there is one. */
    private void withInfo(AccessLevel level, StringListener next) {
        AccessLevel item = level != null ? level : new AccessLevel(AccessLevel.ItemType.File, 0, null, null);
        if (provider != null && room != null) {
            provider.copy(room, item, next);
        } else {
            next.send(item.getCustomInfo());
        }
    }

    /** Sends one file with its parameters and answers the file made. */
    ApiResponse send(String type, Attachment parent, String name, Map<String, Object> params, String customInfo,
                     ResultCallback<BinderFile> callback) {
        if (room == null) {
            if (callback != null) callback.onError3(400, "no room");
            return null;
        }
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(room.getId());
        req.addParam("name", name);
        if (parent != null) req.addParam("folder_id", parent.getId());
        if (customInfo != null) req.addParam("custom_info", customInfo);
        if (key != null) req.addParam("key", key);
        if (options != null) {
            req.addParam("title", options.title);
            req.addParam("description", options.description);
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() != null) req.addParam(e.getKey(), e.getValue());
        }
        final String boardId = room.getId();
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        client.send(req, (resp, id) -> {
            answer.set(resp);
            if (callback == null) return;
            if (resp.isSuccess()) {
                callback.onSuccess(new BinderFile(boardId, resp.getData().getString("id")));
            } else {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
        return answer.get();
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Override
    public ApiResponse uploadFromUri(String context, Attachment parent, Uri path, String type, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        AtomicReference<ApiResponse> pending = new AtomicReference<>();
        withInfo(sharingStatus, new StringListener() {
            @Override
            public void send(String info) {
                pending.set(WhiteboardRequest.this.send("UPLOAD_FILE", parent, type,
                        params("path", String.valueOf(path), "is_private", isPrivate), info, callback));
            }
        });
        return pending.get();
    }

    @Override
    public ApiResponse uploadFromPath(String boardId, Attachment attachment, String noteId, String taskId, boolean isPrivate, AccessLevel type, ResultCallback<BinderFile> callback) {
        AtomicReference<ApiResponse> pending = new AtomicReference<>();
        withInfo(type, new BoardCallback(this, type, boardId, attachment, noteId, taskId, isPrivate, callback, pending));
        return pending.get();
    }

    /** uploadFromPath's continuation: path is the local file, name its name. */
    static void handleBoardResult(WhiteboardRequest runner, AccessLevel accessLevel, String context, Attachment parent,
                                  String path, String name, boolean isPrivate, ResultCallback callback,
                                  AtomicReference pending, String info) {
        pending.set(runner.send("UPLOAD_FILE", parent, name, params("path", path, "is_private", isPrivate), info, callback));
    }

    @Override
    public ApiResponse createUrl(String boardId, Attachment attachment, String name, String username, boolean isPrivate, AccessLevel type, ResultCallback<BinderFile> callback) {
        AtomicReference<ApiResponse> pending = new AtomicReference<>();
        String title = username != null && !username.isEmpty() ? username : name;
        withInfo(type, new StringListener() {
            @Override
            public void send(String info) {
                pending.set(WhiteboardRequest.this.send("UPLOAD_FILE", attachment, title,
                        params("content", name, "url", name, "page_type", 60, "is_private", isPrivate), info, callback));
            }
        });
        return pending.get();
    }

    /** A web clip: the captured image (path, width x height) with its thumbnail and the page it came from. */
    @Override
    public ApiResponse createFile(String token, Attachment parent, String name, String parentId, long size, long createTime, String binderId, String type, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        AtomicReference<ApiResponse> pending = new AtomicReference<>();
        withInfo(sharingStatus, new SyncCallbackWithRef(this, sharingStatus, token, parent, name, parentId, size, createTime,
                binderId, type, isPrivate, callback, pending));
        return pending.get();
    }

    static void onSyncResultWithRef(WhiteboardRequest service, AccessLevel session, String context, Attachment parent,
                                    String path, String name, long width, long height, String thumbnail, String url,
                                    boolean isPrivate, ResultCallback listener, AtomicReference resultRef, String info) {
        resultRef.set(service.send("UPLOAD_FILE", parent, name, params("path", path, "width", width, "height", height,
                "thumbnail", thumbnail, "url", url, "page_type", 10, "is_private", isPrivate), info, listener));
    }

    @Override
    public ApiResponse createItem(String context, Attachment parent, String file, String boardId, long size, long createTime2, String name, Map<String, String> properties, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        AtomicReference<ApiResponse> pending = new AtomicReference<>();
        withInfo(sharingStatus, new ChannelCallback(this, sharingStatus, context, parent, file, boardId, size, createTime2,
                name, properties, isPrivate, callback, pending));
        return pending.get();
    }

    /** createItem's continuation: a file from path, with its size, time and own properties. */
    static void handleChannelResult(WhiteboardRequest runner, AccessLevel accessLevel, String context, Attachment parent,
                                    String path, String boardId, long size, long createdTime, String name, Map properties,
                                    boolean isPrivate, ResultCallback callback, AtomicReference pending, String info) {
        Map<String, Object> p = params("path", path, "size", size, "created_time", createdTime, "is_private", isPrivate);
        if (properties != null) p.putAll(properties);
        pending.set(runner.send("UPLOAD_FILE", parent, name, p, info, callback));
    }

    @Override
    public ApiResponse uploadImage(String context, Attachment parent, String path, String name, int width, int height, int orientation, String mimeType, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        AtomicReference<ApiResponse> pending = new AtomicReference<>();
        withInfo(sharingStatus, new StringListener() {
            @Override
            public void send(String info) {
                pending.set(WhiteboardRequest.this.send("UPLOAD_FILE", parent, name, params("path", path, "width", width,
                        "height", height, "orientation", orientation, "mime_type", mimeType, "page_type", 10,
                        "is_private", isPrivate), info, callback));
            }
        });
        return pending.get();
    }

    /** A web note: its html file, size, custom key values and editor type. */
    @Override
    public void createWebNote(Attachment item, String boardId, String startTime, int x, int y, String version, boolean isPrivate, AccessLevel property, int duration, ResultCallback<BinderFile> callback) {
        withInfo(property, new BoardRequestCallback(this, property, item, boardId, startTime, x, y, version, isPrivate, duration, callback));
    }

    static void onBoardRequestResult(WhiteboardRequest service, AccessLevel property, Attachment item, String boardId, String startTime,
                                     int x, int y, String version, boolean isPrivate, int duration, ResultCallback callback, String info) {
        service.send("UPLOAD_FILE", item, startTime, params("path", boardId, "width", x, "height", y,
                "custom_values", version, "editor_type", duration, "page_type", 20, "is_private", isPrivate), info, callback);
    }

    /** A blank whiteboard of width x height named title. */
    public void createWhiteboard(Attachment parent, int width, int height, String title, boolean isPrivate, AccessLevel level, ResultCallback<BinderFile> callback) {
        withInfo(level, new StringListener() {
            @Override
            public void send(String info) {
                WhiteboardRequest.this.send("UPLOAD_FILE", parent, title, params("width", width, "height", height,
                        "page_type", 0, "is_private", isPrivate), info, callback);
            }
        });
    }

    /** A new version of a file: its content (token) and size replace the old ones. */
    @Override
    public void updateFile(Attachment item, String name, String token, long size, long version, String boardId, String userId, long createTime, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        withInfo(sharingStatus, new SyncCallback(this, sharingStatus, item, name, token, size, version, boardId, userId,
                createTime, isPrivate, callback));
    }

    static void onSyncResult(WhiteboardRequest service, AccessLevel session, Attachment item, String name, String token,
                             long size, long version, String boardId, String userId, long createTime, boolean isPrivate,
                             ResultCallback listener, String info) {
        service.send("UPDATE_FILE", null, name, params("id", item.getId(), "path", token, "size", size, "version", version,
                "updated_time", createTime, "is_private", isPrivate), info, listener);
    }

    /** Resizes a file's page to x by y and sets its state. */
    @Override
    public void updateItem(Attachment content, int x, int y, String state, boolean isPrivate, AccessLevel access, ResultCallback<BinderFile> callback) {
        withInfo(access, new StringListener() {
            @Override
            public void send(String info) {
                WhiteboardRequest.this.send("UPDATE_FILE", null, content.getName(), params("id", content.getId(), "width", x,
                        "height", y, "state", state, "is_private", isPrivate), info, callback);
            }
        });
    }

    @Override
    public void deleteContent(BinderFile binderFile, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binderFile.getBinderId());
        req.addParam("files", Collections.singletonList(binderFile.getId()));
        client.send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }
}

/*
 * Declares the content operations for a room: registering the room and a listener, creating files,
 * links and notes, uploading from a Uri, a path or an image, and updating or deleting items, with
 * results reported through ResultCallback. The default methods are aliases that forward to these
 * abstract operations. Several of them pass arguments by position into parameters with different
 * names, so changing a signature means checking every forwarding call.
 */
package app.meet;

import android.net.Uri;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;

import app.core.KeyCallback;

import app.listener.ConnectionListener;
import app.content.ContentListener;

import app.access.AccessLevel;

import app.protocol.ApiResponse;

import java.util.Map;

public interface ContentService {
    void setListener(ContentListener listener);

    void release();

    void registerItem(Room room);

    void registerItemWithCallback(Room room, ConnectionListener connectionListener);

    ApiResponse uploadFromUri(String context, Attachment parent, Uri path, String type, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback);

    ApiResponse createFile(String token, Attachment parent, String name, String parentId, long size, long createTime, String binderId, String type, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback);

    ApiResponse createItem(String context, Attachment parent, String file, String boardId, long size, long createTime2, String name, Map<String, String> properties, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback);

    ApiResponse createUrl(String boardId, Attachment attachment, String name, String username, boolean isPrivate, AccessLevel type, ResultCallback<BinderFile> callback);

    ApiResponse uploadFromPath(String boardId, Attachment attachment, String noteId, String taskId, boolean isPrivate, AccessLevel type, ResultCallback<BinderFile> callback);

    void deleteContent(BinderFile binderFile, ResultCallback<Void> callback);

    void updateFile(Attachment item, String name, String token, long size, long version, String boardId, String userId, long createTime, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback);

    void updateItem(Attachment content, int x, int y, String state, boolean isPrivate, AccessLevel access, ResultCallback<BinderFile> callback);

    void createWebNote(Attachment item, String boardId, String startTime, int x, int y, String version, boolean isPrivate, AccessLevel property, int duration, ResultCallback<BinderFile> callback);

    ApiResponse uploadImage(String context, Attachment parent, String path, String name, int width, int height, int orientation, String mimeType, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback);

    /**
     * Arguments pass by position: path becomes createFile's name, name its parentId, width its
     * size, height its createTime, thumbnail its binderId and original its type.
     */
    default ApiResponse uploadScreenshot(String context, Attachment parent, String path, String name, long width, long height, String thumbnail, String original, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        return createFile(context, parent, path, name, width, height, thumbnail, original, isPrivate, sharingStatus, callback);
    }

    /** A link file: url, named name (the url itself when there is no name). */
    default ApiResponse createUrlFile(String context, Attachment parent, String name, String url, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        // url is passed as createUrl's name parameter, and name as its username parameter.
        return createUrl(context, parent, url, name, isPrivate, sharingStatus, callback);
    }

    /**
     * Forwards exactly as createUrlFile does, but its own parameter list puts url before name.
     */
    default ApiResponse uploadUrl(String context, Attachment parent, String url, String name, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        return createUrl(context, parent, url, name, isPrivate, sharingStatus, callback);
    }

    /** The room (null keeps the bound one) and the host's custom content provider. */
    default void setUserContext(Room room, ConnectionListener provider) {
        registerItemWithCallback(room, provider);
    }

    /** Takes the caller as the content listener when it is one. */
    default void setCallback(Object callback) {
        // Any object that is not a ContentListener, null included, clears the listener because
        // null is passed on.
        setListener(callback instanceof ContentListener ? (ContentListener) callback : null);
    }

    /**
     * bindRoom and setBinder both reduce to registerItem, and neither sets a connection listener.
     */
    default void bindRoom(Room room) {
        registerItem(room);
    }

    default void setBinder(Room room) {
        registerItem(room);
    }

    /** The listener, or an embedding app's delegate that listens in its place. */
    default void init(ContentListener listener, Object delegate) {
        // A delegate that is a ContentListener takes precedence; otherwise listener is used, and a
        // null listener clears the current one.
        setCallback(delegate instanceof ContentListener ? delegate : listener);
    }

    void setOptions(ContentOptions options);

    /**
     * Plain mutable holder with public fields, passed whole to setOptions.
     */
    class ContentOptions {
        public String description;
        public String title;
    }

    void setKey(String key, KeyCallback callback);

    default void cleanup() {
        release();
    }

    default ApiResponse uploadUri(String context, Attachment parent, Uri uri, String name, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        // name is passed in the type position of uploadFromUri.
        return uploadFromUri(context, parent, uri, name, isPrivate, sharingStatus, callback);
    }

    default ApiResponse uploadPath(String context, Attachment parent, String path, String name, boolean isPrivate, AccessLevel sharingStatus, ResultCallback<BinderFile> callback) {
        // path is passed as uploadFromPath's noteId, and name as its taskId.
        return uploadFromPath(context, parent, path, name, isPrivate, sharingStatus, callback);
    }
}

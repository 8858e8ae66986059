/*
 * Declares the asynchronous operations on one page: its elements, comment positions, comments and
 * replies, signing requests and signature fields. Each operation reports back through a
 * ResultCallback typed to its result, and change events arrive on a MeetingListener installed with
 * setListener or init. Several default methods are aliases that forward unchanged to another
 * member: watchPage and subscribeElements(Page, listener) to setListener,
 * subscribeElements(callback) to listElements, cleanup to close, refresh to reconnect,
 * setContentProvider to addConnectionListener, updateAutoSave(Page, ...) to updatePage, and both
 * updateAutoSave(String, ...) and updateWebNote to setEnabled.
 */
package app.meet;

import app.access.AccessLevel;
import app.core.Filter2;
import app.listener.ConnectionListener;
import app.flow2.TextMessagePayload;
import app.model.Comment;
import app.model.CommentPosition;
import app.model.Element2;
import app.model.Page;
import app.model.SignatureElement;
import app.model.SigningRequest;
import app.model.User;
import command.Command;

import java.util.List;

/**
 * An implementation only has to supply the abstract methods, because every default here forwards
 * to one of them, so overriding an alias without its target gives the two names different
 * behaviour.
 */
public interface MeetingApi {
    void saveElement(Element2 element, String id, List<String> userList, List<String> commentList, ResultCallback<Void> callback);

    // Connection operations
    void reconnect();

    void close();

    void addConnectionListener(ConnectionListener connectionListener);

    // Signing request ops
    void createRequest(User user, ResultCallback<SigningRequest> callback);

    /**
     * The type argument is a plain int, and time and timezone are passed as strings, not as a
     * parsed instant.
     */
    void updateRequest(SigningRequest signingRequest, String id, String timezone, String time, int type, ResultCallback<Void> callback);

    void updateSigningRequest(Element2 element, SigningRequest signingRequest, ResultCallback<Void> callback);

    // Form signature ops
    void updateSignatureValue(SignatureElement signatureElement, String firstName, String lastName, String phone, ResultCallback<Void> callback);

    void updateSignature(SignatureElement signatureElement, String firstName, String lastName, String phone, ResultCallback<Void> callback);

    void setListener(Page page, MeetingListener meetingListener);

    // Comment and reply ops
    void createComment(String userId, String commentId, List<String> userList, String userFullName, long timestamp, ResultCallback<Comment> callback);

    void replyComment(String id, String content, List<String> userList, String parentCommentId, long timestamp, Comment comment, AccessLevel accessLevel, TextMessagePayload textMessagePayload, ResultCallback<Comment> callback);

    // Comment update ops
    void updateComment(Comment comment, int timestamp, int userId, String userName, String userEmail, List<String> userList, AccessLevel accessLevel, TextMessagePayload textMessagePayload, ResultCallback<Void> callback);

    void updateComment(Comment comment, String commentText, String userId, List<String> userList, ResultCallback<Void> callback);

    void listElements(ResultCallback<List<Element2>> callback);

    void clearAll(ResultCallback<Void> callback);

    void listPositions(ResultCallback<List<CommentPosition>> callback);

    /**
     * getElement carries a fetchFromNetwork flag that fetchElement lacks; both take the same id
     * and index.
     */
    void getElement(String id, int index, ResultCallback<Element2> callback, boolean fetchFromNetwork);

    void fetchElement(String id, int index, ResultCallback<Element2> callback);

    /**
     * Every callback has an empty default, so a listener overrides only the events it cares about
     * and ignores the rest.
     */
    interface MeetingListener {
        default void onOpened() {}
        default void onElementsAdded(List<Element2> list) {}
        default void onElementsChanged(List<Element2> list) {}
        default void onElementsRemoved(List<Element2> list) {}
        default void onPositionsAdded(List<CommentPosition> list) {}
        default void onPositionsChanged(List<CommentPosition> list) {}
        default void onPositionsRemoved(List<CommentPosition> list) {}
        default void onReconnected() {}
        default void onClosed() {}
        /** The page itself changed (its settings). */
        default void onPageUpdated() {}
        default void onConnected() {}
        default void onDisconnected() {}
        default void onElementsUpdated(List<Element2> list) {}
        default void onPositionsUpdated(List<CommentPosition> list) {}
    }

    /** Told of a comment sent on the page: the text that went out, and the command that sent it. */
    interface SendListener {
        void onSent(TextMessagePayload message, Command command);
    }

    // the names the screens use
    void init(Page page, MeetingListener listener);

    /**
     * Kept apart from MeetingListener: this takes a ResultCallback over the element list instead
     * of the per-event callbacks.
     */
    void setElementsListener(ResultCallback<List<Element2>> callback);

    void setSendListener(SendListener listener);

    void setDelegate(Object delegate);

    void updateEditorType(int editorType, ResultCallback<Void> callback);

    default void watchPage(Page page, MeetingListener listener) {
        setListener(page, listener);
    }

    /**
     * This overload only lists the elements once through listElements, while the Page overload
     * below installs a listener through setListener, even though the two share a name.
     */
    default void subscribeElements(ResultCallback<List<Element2>> callback) {
        listElements(callback);
    }

    default void subscribeElements(Page page, MeetingListener listener) {
        setListener(page, listener);
    }

    default void cleanup() {
        close();
    }

    default void refresh() {
        reconnect();
    }

    default void setContentProvider(ConnectionListener provider) {
        addConnectionListener(provider);
    }

    default void updateAutoSave(Page page, boolean autoSave, ResultCallback<Void> callback) {
        // The autoSave flag is passed on as updatePage's pageEditState.
        updatePage(page, autoSave, callback);
    }

    default void updateAutoSave(String key, boolean autoSave, ResultCallback<Void> callback) {
        // The key becomes setEnabled's status argument, and updateWebNote below makes the very
        // same call, so setEnabled alone tells the two apart by the key.
        setEnabled(key, autoSave, callback);
    }

    default void updateWebNote(String key, boolean enabled, ResultCallback<Void> callback) {
        setEnabled(key, enabled, callback);
    }
    void createElement(String binderId, int pageType, List<String> pageData, List<String> userIds, ResultCallback<Element2> callback, boolean showNotification);

    void updateElement(Element2 element, String elementId, List<String> userList, List<String> commentList, ResultCallback<Element2> callback);

    void removeElement(Element2 element, ResultCallback<Void> callback);

    void updateSignatureFlag(SignatureElement signatureElement, String firstName, String lastName, String phone, boolean lastPage, ResultCallback<Void> callback);

    void updatePage(Page page, boolean pageEditState, ResultCallback<Void> callback);

    void removeSigningRequest(SigningRequest signingRequest, ResultCallback<Void> callback);

    void deleteComment(Comment comment, ResultCallback<Void> callback);

    void deleteElements(List<Element2> list, ResultCallback<Void> callback);

    void syncAll(ResultCallback<Void> callback);

    void deleteElement(Element2 element, ResultCallback<Void> callback);

    void setEnabled(String status, boolean isEnabled, ResultCallback<Void> callback);

    void deleteRequest(int requestId, ResultCallback<Void> callback);

    void addPosition(int x, int y, String firstName, String lastName, String userId, long timestamp, List<String> userList, AccessLevel accessLevel, TextMessagePayload textMessagePayload, ResultCallback<CommentPosition> callback);

    /**
     * deleteByKey takes a String id and deleteById a long one, so the argument type chooses which
     * of the two runs.
     */
    void deleteByKey(String id, ResultCallback<Void> callback);

    void deleteById(long id, ResultCallback<Void> callback);

    // Event listeners and filters
    void setMessageFilter(Filter2<TextMessagePayload> textMessagePayloadFilter2);
}

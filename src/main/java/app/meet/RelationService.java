package app.meet;

import androidx.annotation.Nullable;

import app.flow2.TextMessagePayload;

import app.model.Attachment;
import app.model.Comment;
import app.model.Feed;
import app.model.Item;
import app.model.Room;
import app.model.Task;
import app.model.UserBinder;

import app.core.Filter2;

import app.listener.ConnectionListener;

import app.access.AccessLevel;
import command.Command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import model.BinderFolder;

/**
 * Contact (Feed) and group operations. Results come back asynchronously through ResultCallback,
 * and list changes come through RelationListener.
 */
public interface RelationService {

    Feed findContact(String id);

    void setConnectionListener(ConnectionListener listener);

    void subscribe(Filter2<TextMessagePayload> filter);

    void sendInvite(Comment invite, ResultCallback<Void> callback);

    void cancelInvite(Comment invite,
                      ResultCallback<Void> callback);

    void listContacts(final ResultCallback<Collection<Feed>> callback);

    void loadContacts(ResultCallback<Collection<Feed>> callback);

    /**
     * Every paging argument may be null, which leaves that bound unset for the implementation to
     * decide.
     */
    void loadContactsPage(@Nullable Long from, @Nullable Integer offset, @Nullable Integer limit, ResultCallback<Collection<Feed>> callback);

    void deleteContact(Feed contact, ResultCallback<Void> callback);

    void updateContactInfo(String name, String firstName, String lastName, String email, AccessLevel access, ResultCallback<Void> callback);

    void updateContact(Feed feed, String name, long updated, String welcomeMsg, Item type, AccessLevel rights, ResultCallback<Void> callback);

    void setContactState(Feed contact, int type, ResultCallback<Void> callback);

    void updateContactNote(Feed contact, String welcomeMsg, AccessLevel rights, ResultCallback<Void> callback);

    void fetchContactLink(Feed contact, ResultCallback<String> callback);

    void assignBoardRole(Feed contact, UserBinder binder, Attachment role, String channelName, ResultCallback<Void> callback);

    /**
     * Kept for existing callers; prefer the createContact or createGroup methods.
     */
    @Deprecated
    void createChannel(String channelName, String welcomeMsg, List<String> emails, ResultCallback<Task> callback);

    void observeGroups(Room feed, RelationListener listener);

    void patchContact(Feed feed, String channelName, long account, String welcomeMessage, ResultCallback<Void> callback);

    /**
     * The callback parameter here is named feed.
     */
    void setMuted(Feed contact, boolean flag, ResultCallback<Void> feed);

    void updateContactFlag(Feed feed, boolean flag, ResultCallback<Void> callback);

    void createContact(String activeWorkspace, String emailRevision, List<String> search, String folder, final ResultCallback<Feed> callback);

    void createGroup(final Feed activeWorkspace, final String emailRevision, final String name, final List<String> search, final boolean notify, final String folder, AccessLevel rights, TextMessagePayload users, final ResultCallback<Void> callback);

    void createContactWithMembers(String activeWorkspace, String emailRevision, List<String> search, String folder, Item itemType, AccessLevel rights, TextMessagePayload users, final ResultCallback<Feed> callback);

    void reset();

    /** Follows the feeds of the room, as observeGroups does. */
    default void attach(Room room, RelationListener listener) {
        observeGroups(room, listener);
    }

    /** The host's provider of custom chat content; null when the host set none. */
    void setUserContext(ConnectionListener provider);

    void setFileActionHandler(FileActionHandler handler);

    /** Fetches the feeds again and reports the changes to the listener; callback may be null. */
    void reload(ResultCallback<Collection<Feed>> callback);

    default void queryFeeds(Long from, Integer limit, Integer offset, ResultCallback<Collection<Feed>> callback) {
        loadContactsPage(from, offset, limit, callback);
    }

    /** Deletes the feed; flagged keeps it as a flagged entry instead. */
    default void setBlocked(Feed feed, boolean flagged, ResultCallback<Void> callback) {
        if (flagged) updateContactFlag(feed, true, callback);
        else deleteContact(feed, callback);
    }

    /** Handles an action on a file a message carries. */
    interface FileActionHandler {
        void onFileAction(TextMessagePayload payload, Command command);
    }

    /** Sends a recorded voice clip (its file and length in ms); replyId names the message it answers, if any. */
    // ---- the chat screen's names for the feed requests above ----
    default void init(Room room, RelationListener listener) {
        observeGroups(room, listener);
    }

    default void cleanup() {
        reset();
    }

    default void setPreActionHandler(FileActionHandler handler) {
        setFileActionHandler(handler);
    }

    default void setFeedFilter(Filter2<TextMessagePayload> filter) {
        subscribe(filter);
    }

    default Feed getFeedById(String id) {
        return findContact(id);
    }

    /**
     * A window of the feeds around the feed sequence from (the newest end when null): up to before
     * feeds ahead of it and up to after feeds past it, oldest first; a window with both sides holds
     * the base feed too.
     */
    default void loadFeeds(Long from, Integer before, Integer after, ResultCallback<Collection<Feed>> callback) {
        loadContacts(new ResultCallback<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> all) {
                List<Feed> head = new ArrayList<>();
                List<Feed> tail = new ArrayList<>();
                for (Feed f : all) {
                    long seq = f.getSequence();
                    if (from == null || seq < from || (seq == from && after != null)) head.add(f);
                    else if (seq > from) tail.add(f);
                }
                List<Feed> page = new ArrayList<>();
                if (before != null) page.addAll(head.subList(Math.max(0, head.size() - before), head.size()));
                if (after != null) page.addAll(tail.subList(0, Math.min(after, tail.size())));
                callback.onSuccess(page);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    default void fetchPendingInvites(ResultCallback<Collection<Feed>> callback) {
        listContacts(callback);
    }

    default void sendTextMessage(String text, String html, List<String> mentions, String customInfo, ResultCallback<Feed> callback) {
        createContact(text, html, mentions, customInfo, callback);
    }

    default void forwardTextMessage(String text, String html, String urlPreview, String customInfo, List<String> mentions, ResultCallback<Void> callback) {
        createContact(text, html, mentions, customInfo, callback == null ? null : new ResultCallback<Feed>() {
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

    default void updateComment(Feed feed, String text, String html, List<String> mentions, boolean isDownload, String preview,
                               AccessLevel rights, TextMessagePayload payload, ResultCallback<Void> callback) {
        createGroup(feed, text, html, mentions, isDownload, preview, rights, payload, callback);
    }

    /** Stores the link preview (JSON) shown under the feed's message. */
    void updateUrlPreview(Feed feed, String preview, AccessLevel rights, ResultCallback<Void> callback);

    default void deleteFeed(Feed feed, boolean attachmentOnly, ResultCallback<Void> callback) {
        deleteContact(feed, callback);
    }

    default void deleteComment(Comment comment, ResultCallback<Void> callback) {
        cancelInvite(comment, callback);
    }

    default void removeComment(Comment comment, ResultCallback<Void> callback) {
        cancelInvite(comment, callback);
    }

    default void setFavorite(Feed feed, boolean favorite, ResultCallback<Void> callback) {
        updateContactFlag(feed, favorite, callback);
    }

    default void copyLink(Feed feed, ResultCallback<String> callback) {
        fetchContactLink(feed, callback);
    }

    /** Copies the feed's message into the other conversation. */
    default void copyFeedResource(Feed feed, UserBinder target, BinderFolder folder, String name, ResultCallback<Void> callback) {
        assignBoardRole(feed, target, null, name, callback);
    }

    default void createTodo(String name, String note, List<String> assignees, ResultCallback<Task> callback) {
        createChannel(name, note, assignees, callback);
    }

    /** A failed upload's feed is dropped. */
    default void cancelUpload(Feed feed, ResultCallback<Void> callback) {
        deleteContact(feed, callback);
    }

    default void setDelegate(Object delegate) {
        setUserContext(delegate instanceof ConnectionListener ? (ConnectionListener) delegate : null);
    }

    void sendVoiceMessage(Feed replyTo, String path, long duration, String replyId, ResultCallback<Void> callback);

    /** Sends a text message that answers replyTo (its reply_to); mentions as for any message. */
    void replyTextMessage(Feed replyTo, String text, List<String> mentions, ResultCallback<Feed> callback);

    //A interface for class that supports relation listening.
    interface RelationListener {
        /**
         * Changes arrive as lists, so one call may carry several contacts.
         */
        default void onContactsAdded(List<Feed> added) {
        }

        default void onContactsUpdated(List<Feed> updated) {
        }

        default void onContactsRemoved(List<Feed> removed) {
        }

        default void onComplete() {
        }
    }

    /**
     * Declares no methods and only tags a type.
     */
    interface RelationMarker {
    }

    //A base RelationListener with an empty onComplete.
    abstract class EmptyRelationListener implements RelationListener {
        /**
         * Subclasses then need to implement only the added, updated and removed callbacks.
         */
        @Override
        public void onComplete() {
        }
    }
}

/*
 * Declares the chat side's service contract: abstract operations on rooms, binder files, pages and
 * attachments whose results come back asynchronously through ResultCallback, Reporter,
 * StateListener and ResultListener. Under the chat screen's names it adds default methods that
 * keep no state and forward to an abstract method, sometimes through another default: init calls
 * attach, which calls sendRequest. Overriding an abstract method therefore changes every alias
 * that reaches it. The nested EventListener maps newer event names onto older hooks so a listener
 * may implement either set, and StateListener adds room join, leave and update events on top of
 * it.
 */
package app.meet;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Page;
import app.model.Room;
import app.model.UserBinder;
import app.listener.ConnectionListener;
import app.access.AccessLevel;

import java.util.ArrayList;
import java.util.List;
import model.BinderFolder;

public interface ChatService {

    void register(ConnectionListener listener);

    void close();

    /** Binds the service to the room's files, as sendRequest does. */
    default void attach(Room room, StateListener stateListener, ResultListener resultListener) {
        // Only forwards, so an implementation that overrides sendRequest changes attach and init
        // as well, while overriding attach changes init but not sendRequest.
        sendRequest(room, stateListener, resultListener);
    }

    void createEntry(String name, Attachment parent, ResultCallback<Attachment> callback);

    void subscribeAll(List<BinderFile> files, List<Page> pages, Reporter reporter);

    void addMembers(List<Page> pages, String name, Attachment target, ResultCallback<Void> callback);

    void sendRequest(Room room, StateListener stateListener, ResultListener resultListener);

    void sendWithOptions(final Room room, boolean withCompression, final StateListener stateListener, final ResultListener resultListener);

    void checkAccess(String name, Attachment target, ResultCallback<Boolean> callback);

    void fetchChildren(Attachment parent, final ResultCallback<List<Attachment>> callback);

    void updateSettings(List<BinderFile> files, UserBinder binder, Attachment target, List<String> ids, ResultCallback<Void> callback);

    void loadItems(List<BinderFile> files, UserBinder binder, Attachment target, ResultCallback<List<BinderFile>> callback);

    void listAccounts(ResultCallback<List<Document2>> callback);

    void subscribe(final BinderFile file, final Reporter reporter);

    void unsubscribe(final Attachment target, Reporter reporter);

    void setTitle(final Attachment target, final String title, final ResultCallback<Void> callback);

    void removeItem(final BinderFile file, final ResultCallback<Void> callback);

    void removeItems(List<BinderFile> files, ResultCallback<Void> callback);

    void renameItem(final BinderFile file, final String name, final ResultCallback<Void> callback);

    void createGroup(List<BinderFile> files, String name, Attachment target, final List<String> ids, boolean participation, boolean archive, List<AccessLevel> state, ResultCallback<List<BinderFile>> callback);

    void importContacts(List<Attachment> attachments, List<BinderFile> files, List<Page> pages, List<String> ids, String name, final ResultCallback<Void> callback);

    void listItems(Attachment target, ResultCallback<List<BinderFile>> callback);

    void setMuted(Attachment item, boolean hidden, ResultCallback<Void> callback);

    void listPending(ResultCallback<List<Document2>> callback);


    interface ResultListener {

        void onSuccess(List<Document2> documents);

        void onFailure(List<Document2> documents);

        void onPartial(List<Document2> documents);
    }

    /**
     * Implementers must supply only these three room events; every EventListener hook and onClosed
     * are inherited as no-ops or forwarders.
     */
    interface StateListener extends EventListener {

        void onJoined(List<Attachment> attachments);

        void onLeft(List<Attachment> attachments);

        void onUpdated(List<Attachment> attachments);

        /** The room was closed. */
        default void onClosed() {
        }
    }

    /** Told of a room's files and pages. The second names are the older ones; either may be implemented. */
    interface EventListener {
        /**
         * Calls onStart before onBinderFilesReady; a listener that overrides onLoadCompleted
         * without calling the default skips both older hooks.
         */
        default void onLoadCompleted() {
            onStart();
            onBinderFilesReady();
        }

        default void onAttachmentChanged(Attachment attachment) {
            onOpened(attachment);
        }

        /**
         * Hands the same list to three older hooks in this order, so a listener that overrides
         * more than one of them handles each batch more than once.
         */
        default void onFilesCreated(List<BinderFile> files) {
            onFilesAdded(files);
            onItemsAdded2(files);
            onBinderFilesCreated(files);
        }

        /**
         * Unlike creation and deletion, updates reach only two older hooks.
         */
        default void onFilesUpdated(List<BinderFile> files) {
            onItemsUpdated(files);
            onBinderFilesUpdated(files);
        }

        default void onFilesDeleted(List<BinderFile> files) {
            onFilesRemoved(files);
            onItemsRemoved2(files);
            onBinderFilesDeleted(files);
        }

        /**
         * Each page event maps to exactly one older member hook.
         */
        default void onPagesCreated(List<Page> pages) {
            onMembersAdded(pages);
        }

        default void onPagesUpdated(List<Page> pages) {
            onMembersUpdated(pages);
        }

        default void onPagesDeleted(List<Page> pages) {
            onMembersRemoved(pages);
        }

        /**
         * Empty bodies let a listener override any subset; the attachment and folder hooks further
         * down are not called from any default in this interface.
         */
        default void onStart() {}
        default void onFilesAdded(List<BinderFile> files) {}
        default void onFilesRemoved(List<BinderFile> files) {}
        default void onMembersAdded(List<Page> pages) {}
        default void onMembersRemoved(List<Page> pages) {}
        default void onItemsAdded2(List<BinderFile> files) {}
        default void onItemsRemoved2(List<BinderFile> files) {}
        default void onItemsUpdated(List<BinderFile> files) {}
        default void onMembersUpdated(List<Page> pages) {}
        default void onOpened(final Attachment attachment) {}
        default void onBinderFilesReady() {}
        default void onBinderFilesCreated(List<BinderFile> files) {}
        default void onBinderFilesUpdated(List<BinderFile> files) {}
        default void onBinderFilesDeleted(List<BinderFile> files) {}
        default void onAttachmentsCreated(List<Attachment> list) {}
        default void onAttachmentsUpdated(List<Attachment> list) {}
        default void onAttachmentsDeleted(List<Attachment> list) {}
        default void onFoldersCreated(List<BinderFolder> list) {}
        default void onFoldersUpdated(List<BinderFolder> list) {}
        default void onFoldersDeleted(List<BinderFolder> list) {}
        default void onFolderChanged(BinderFolder folder) {}
    }

    /**
     * Forwards to close, so calling both cleanup and close closes twice.
     */
    default void cleanup() {
        close();
    }

    // ---- the chat screen's names for the calls above ----
    default void init(Room room, StateListener stateListener, ResultListener resultListener) {
        attach(room, stateListener, resultListener);
    }

    /** The public addresses of files and pages, reported through reporter.onUrlsReady. */
    default void requestPublicViewUrl(List<BinderFile> files, List<Page> pages, Reporter reporter) {
        subscribeAll(files, pages, reporter);
    }

    default void emailPublicViewUrl(List<Attachment> folders, List<BinderFile> files, List<Page> pages, List<String> emails,
                                    String message, ResultCallback<Void> callback) {
        // Arguments map by position: folders become attachments, emails become ids and message
        // becomes name.
        importContacts(folders, files, pages, emails, message, callback);
    }

    /** Moves files into another binder's folder under the given names. */
    default void moveFiles(List<BinderFile> files, UserBinder target, Attachment folder, List<String> names,
                           ResultCallback<Void> callback) {
        // names is passed in as updateSettings' ids list.
        updateSettings(files, target, folder, names, callback);
    }

    /** Copies files into another binder's folder under the given names. */
    default void copyFiles(List<BinderFile> files, String targetBinderId, Attachment folder, List<String> names,
                           boolean keepOrigin, boolean suppressFeed, List<AccessLevel> levels, ResultCallback<List<BinderFile>> callback) {
        // targetBinderId goes in as name, keepOrigin as participation, suppressFeed as archive and
        // levels as state.
        createGroup(files, targetBinderId, folder, names, keepOrigin, suppressFeed, levels, callback);
    }

    /** An embedding app's delegate that does the copies itself. */
    default void setDelegate(Object delegate) {
        // A null or non-ConnectionListener delegate fails the instanceof test and is ignored
        // without an error.
        if (delegate instanceof ConnectionListener) register((ConnectionListener) delegate);
    }

    default void createFolder(String name, Attachment parent, ResultCallback<Attachment> callback) {
        createEntry(name, parent, callback);
    }

    /** Cancels a file's upload. */
    default void cancelUpload(BinderFile file, ResultCallback<Void> callback) {
        // The upload is cancelled by removing the file through removeItem.
        removeItem(file, callback);
    }

    default void fetchPublicViewUrl(BinderFile file, Reporter reporter) {
        // The single-file form; requestPublicViewUrl is the list form and goes through
        // subscribeAll.
        subscribe(file, reporter);
    }

    default void deleteFiles(List<BinderFile> files, ResultCallback<Void> callback) {
        removeItems(files, callback);
    }

    /** The names of the files in the folder (the binder's root for null). */
    default void getFileNames(Attachment folder, ResultCallback<List<String>> callback) {
        // Maps the file list to names in the same order; a null list yields an empty list rather
        // than null, and errors pass through with their code and message unchanged.
        listItems(folder, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> files) {
                List<String> names = new ArrayList<>();
                if (files != null) for (BinderFile f : files) names.add(f.getName());
                callback.onSuccess(names);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }
}

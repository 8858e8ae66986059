/*
 * Loads a list of pages for a pager view and keeps that view in step with change callbacks from
 * several loaders. initialize copies the arguments and creates the folder and sub-folder loaders,
 * and attachView then shows loading and fetches folder details, so initialize must run first.
 * reload picks one source, turns binder items into pages and, for most sources, opens the first
 * one in a lazily made page viewer. onStateChanged runs reload, flattens and optionally filters
 * the result to the current file, and hands it to the view. The other listener callbacks forward
 * added, updated or removed items to the view, and release shuts every loader down.
 */
package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import com.belrazo.util.Log;

import bus.EventDispatcher;

import event.ActionEvent;

import app.meet.TransactionSession;
import app.meet.BinderFileManager;
import app.meet.BinderInteractor;
import app.meet.BoardService;
import app.meet.ChatService;
import app.meet.DocumentListLoader;
import app.meet.EntityService;
import app.meet.FlowService;
import app.meet.ListingService;
import app.meet.PageViewer;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.SessionApi;
import app.meet.TodoAttachmentLoader;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Binder2;
import model.DocumentSource;
import model.FeedActivity;
import app.model.Feed;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.Task;
import app.model.Transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Most of the listener methods below are empty; the view is null before attachView and after
 * detachView, so every call on it is guarded.
 */
public class PagerPresenter implements PagerContract, RemoteApi.SyncListener, ChatService.EventListener, ChatService.StateListener, FlowService.FlowEventListener, FlowService.ActivityListener, SessionApi.ItemsListener, ListingService.ContactListener {

    private static final String TAG = "e";

    /**
     * View
     */
    protected PagerView view;

    /**
     * Model
     */
    protected Room folder;
    protected Attachment currentFile;
    /**
     * May hold a BinderFile or a Page; resolveCurrentPage swaps a BinderFile for its first page
     * when it has one.
     */
    protected Item currentPage;
    protected RemoteApi folderLoader;
    /**
     * Created on first need by reload and reset and set to null by release.
     */
    protected PageViewer pageDisplay;
    private ChatService subFolderLoader;
    private SessionApi queryLoader;
    private Transaction query;
    private TodoAttachmentLoader attachmentLoader;
    private DocumentListLoader documentLoader;
    private Task attachments;
    private DocumentSource documentSource;
    /**
     * Copied from the arguments in initialize and read only in onStateChanged's success path, and
     * only when currentPage is set.
     */
    private boolean filterEnabled;
    /**
     * Starts true; pauseReload is the only writer and sets it false, after which reload,
     * onStateChanged and any pending reload result all return early.
     */
    private boolean reloadEnabled = true;

    /**
     * Checks the first reference the activity has (todo, signature or transaction)
     *
     * @param activity the activity Object
     * @return true if the original file of that reference is deleted; Otherwise return false.
     */
    private boolean isInProgress(Feed activity) {
        Binder2 binder = activity.getTodoReference();
        if (null != binder) {
            return binder.isOriginalFileDeleted();
        }
        binder = activity.getSignatureReference();
        if (null != binder) {
            return binder.isOriginalFileDeleted();
        }
        binder = activity.getTransactionReference();
        if (null != binder) {
            return binder.isOriginalFileDeleted();
        }
        return false;
    }

    /**
     * Always returns a new list, empty when the binder is null or deleted or has no reference
     * files. Only the first reference file is used: a BinderFile adds its pages, or itself when it
     * has none; a Page adds itself; any other Item adds nothing.
     */
    private List<Item> collectPages(Binder2 binder) {
        List<Item> items = new ArrayList<>();
        if (binder != null && !binder.isDeleted()) {
            List<Item> refs = binder.listReferenceFiles();
            if (refs != null && !refs.isEmpty()) {
                Item item = refs.get(0);
                if (item instanceof BinderFile) {
                    List<Page> pages = ((BinderFile) item).getPages();
                    if (pages != null && !pages.isEmpty()) {
                        items.addAll(pages);
                    } else {
                        items.add(item);
                    }
                } else if (item instanceof Page) {
                    items.add(item);
                }
            }
        }
        return items;
    }


    /**
     * Nothing is paused or resumed here; loaders stay live until release.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void release() {
        // Each resource is shut down and then set to null, so a second call to release skips them
        // all.
        Log.w(TAG, "cleanup");

        if (pageDisplay != null) {
            pageDisplay.reset();
            pageDisplay = null;
        }

        if (queryLoader != null) {
            queryLoader.close();
            queryLoader = null;
        }

        if (subFolderLoader != null) {
            subFolderLoader.close();
            subFolderLoader = null;
        }

        if (folderLoader != null) {
            folderLoader.disconnect();
            folderLoader = null;
        }

        if (attachmentLoader != null) {
            attachmentLoader.clear();
            attachmentLoader = null;
        }
        if (documentLoader != null) {
            documentLoader.release();
            documentLoader = null;
        }

    }

    @Override
    public void initialize(PagerArgs arguments) {
        // Must run before attachView, which reads folder and folderLoader set here.
        Log.w(TAG, "initialize value=" + arguments);

        folder = arguments.getFolder();
        currentFile = arguments.getCurrentFile();
        currentPage = arguments.getCurrentPage();

        // Done at once so a BinderFile passed as the current page is already its first page before
        // any reload or filtering.
        resolveCurrentPage();

        query = arguments.getQuery();
        filterEnabled = arguments.isFilterEnabled();
        attachments = arguments.getAttachments();
        documentSource = arguments.getDocumentSource();

        // The listener is added before attachView calls fetchDetails on this loader.
        folderLoader = new BinderInteractor();
        folderLoader.addListener(this);

        subFolderLoader = new BinderFileManager();
        // This presenter is passed as the listener for the sub-folder loader, which onStateChanged
        // uses later.
        subFolderLoader.sendRequest(folder, this, null);
    }

    @Override
    public void attachView(PagerView view) {
        this.view = view;

        // Hidden again only in onStateChanged's reload callback, on success or error.
        view.showLoading();

        // folder must be non-null here; details are fetched only when its id is non-empty.
        if (!TextUtils.isEmpty(folder.getId())) {
            folderLoader.fetchDetails(folder.getId(), null);
        }
    }

    @Override
    public void detachView() {
        // Results arriving after this are dropped by the view null checks.
        this.view = null;
    }

    /** The items as this presenter's source holds them; subclasses with another source override it. */
    public void reload2(ResultCallback<List<Item>> callback) {
        // Passes the callback on unchanged, so the reloadEnabled check in reload still applies.
        reload(callback);
    }

    @Override
    public void reload(final ResultCallback<List<Item>> callback) {
        // One source is used per call, in fixed priority: query, then documentSource, then
        // attachments, then the current page alone.
        Log.i(TAG, "reload: mReload={}", reloadEnabled);
        // Returns without calling the callback, so a caller waiting on it gets no result.
        if (!reloadEnabled) {
            return;
        }
        if (query != null) {
            // Made once and reused; the items listener is set again on every reload.
            if (queryLoader == null) {
                queryLoader = new TransactionSession();
            }

            queryLoader.setItemsListener(query, this);
            queryLoader.subscribe(true, new ResultCallback<List<Binder2>>() {
                @Override
                public void onSuccess(List<Binder2> result) {
                    // The current page's file: a Page gives its file, a BinderFile is its own
                    // file, anything else leaves null so no item can match.
                    Item currentFileObj = null;
                    if (currentPage != null) {
                        if (currentPage instanceof Page) {
                            currentFileObj = ((Page) currentPage).getFile();
                        } else if (currentPage instanceof BinderFile) {
                            currentFileObj = (BinderFile) currentPage;
                        }
                    }

                    List<Item> firstTypePages = new ArrayList<>();
                    List<Item> secondTypePages = new ArrayList<>();
                    // Set to the type of the item whose first reference file equals the current
                    // file; if several match, the last one wins.
                    int usedType = 0;
                    if (result != null) {
                        for (Binder2 binderItem : result) {
                            // Items whose original file is deleted are skipped fully, so they give
                            // no pages and cannot set usedType.
                            if (binderItem.isOriginalFileDeleted()) {
                                continue;
                            }

                            // Only types 0 and 10 give pages; an item of another type gives none
                            // but can still set usedType below.
                            if (binderItem.getType() == 0) {
                                firstTypePages.addAll(collectPages(binderItem));
                            } else if (binderItem.getType() == 10) {
                                secondTypePages.addAll(collectPages(binderItem));
                            }

                            List<Item> refs = binderItem.listReferenceFiles();
                            Item file = null;
                            if (refs != null && !refs.isEmpty()) {
                                Item item = refs.get(0);
                                if (item instanceof BinderFile) {
                                    file = (BinderFile) item;
                                } else if (item instanceof Page) {
                                    file = ((Page) item).getFile();
                                }
                            }

                            // The item's file comes from its first reference file, mirroring
                            // collectPages.
                            if (currentFileObj != null && file != null && currentFileObj.equals(file)) {
                                usedType = binderItem.getType();
                            }
                        }
                    }

                    // the current file belongs to a non-zero type, so show those pages
                    if (usedType != 0) {
                        // Any non-zero match picks the type-10 list: with the current file in a
                        // type-10 item usedType is 10 and the type-10 pages are shown; with no
                        // match usedType stays 0 and the type-0 pages are shown.
                        firstTypePages = secondTypePages;
                    }

                    // The callback gets the chosen list before the page viewer is loaded.
                    if (callback != null) {
                        callback.onSuccess(firstTypePages);
                    }

                    // The first item of the list is opened, not the current page; its file is
                    // turned into an Attachment for the viewer.
                    if (!firstTypePages.isEmpty()) {
                        Item current = firstTypePages.get(0);
                        Attachment attachment = null;
                        if (current instanceof BinderFile) {
                            attachment = ((BinderFile) current).toAttachment();
                        } else if (current instanceof Page) {
                            attachment = ((Page) current).getFile().toAttachment();
                        }
                        // The viewer is made once and reused by later reloads and other branches.
                        if (pageDisplay == null) {
                            pageDisplay = new PageViewer();
                            pageDisplay.init(folder, PagerPresenter.this);
                        }
                        // No callback is passed, so the viewer reports only through this presenter
                        // as the listener given to init.
                        pageDisplay.loadPages(attachment, null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });

        } else if (documentSource != null) {
            // Same flow as the query branch but with no type split: the pages of every item whose
            // original file is kept are joined in result order.
            if (documentLoader == null) {
                documentLoader = new DocumentListLoader();
            }
            documentLoader.queryContacts(documentSource, this);
            documentLoader.loadContactItems(new ResultCallback<List<Binder2>>() {
                @Override
                public void onSuccess(List<Binder2> result) {
                    List<Item> pages = new ArrayList<>();
                    if (result != null) {
                        for (Binder2 binderItem : result) {
                            if (!binderItem.isOriginalFileDeleted()) {
                                pages.addAll(collectPages(binderItem));
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(pages);
                    }

                    if (!pages.isEmpty()) {
                        Item current = pages.get(0);
                        Attachment attachment = null;
                        if (current instanceof BinderFile) {
                            attachment = ((BinderFile) current).toAttachment();
                        } else if (current instanceof Page) {
                            attachment = ((Page) current).getFile().toAttachment();
                        }
                        if (pageDisplay == null) {
                            pageDisplay = new PageViewer();
                            pageDisplay.init(folder, PagerPresenter.this);
                        }
                        pageDisplay.loadPages(attachment, null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        } else if (attachments != null) {
            Log.i(TAG, "reload: show todo attachments");
            if (attachmentLoader == null) {
                attachmentLoader = new TodoAttachmentLoader();
            }
            // Of the board events only deletions and member changes reach the view; deleted
            // activities are copied into a Feed list and handled by this presenter's
            // onActivitiesDeleted.
            attachmentLoader.attachListener(attachments, new BoardService.BoardListener() {
                @Override
                public void onBoardUpdated() {

                }

                @Override
                public void onBoardClosed() {

                }

                @Override
                public void onBoardRefreshed() {

                }

                @Override
                public void onActivitiesUpdated(List<FeedActivity> feeds) {

                }

                @Override
                public void onActivitiesAdded(List<FeedActivity> feeds) {

                }

                @Override
                public void onActivitiesDeleted(List<FeedActivity> feeds) {
                    PagerPresenter.this.onActivitiesDeleted(new ArrayList<Feed>(feeds));
                }

                @Override
                public void onMembersChanged(List<Binder2> binderMembers) {
                    // No list is passed; the view gets only the signal to remove.
                    if (view != null) {
                        view.removeItems(null);
                    }
                }

                @Override
                public void onMembersRemoved(List<Binder2> binderMembers) {
                    if (view != null) {
                        view.removeItems(null);
                    }
                }

                @Override
                public void onMembersAdded(List<Binder2> binderMembers) {
                    // Added members lead to an update signal, unlike the removal signal for
                    // changed or removed members.
                    if (view != null) {
                        view.updateItems(null);
                    }
                }
            });
            attachmentLoader.setFilter(null);
            // Unlike the other sources, a successful result here is only handed to the callback
            // and does not open a page in the viewer.
            attachmentLoader.loadAttachments(new ResultCallback<List<Binder2>>() {
                @Override
                public void onSuccess(List<Binder2> result) {
                    List<Item> pages = new ArrayList<>();
                    if (result != null) {
                        for (Binder2 binderItem : result) {
                            if (!binderItem.isOriginalFileDeleted()) {
                                pages.addAll(collectPages(binderItem));
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(pages);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });

            // Runs right after the load is started, without waiting for its result, and opens the
            // current file when a current page is set.
            if (currentPage != null) {
                Log.i(TAG, "reload: show normal pages");
                if (pageDisplay == null) {
                    pageDisplay = new PageViewer();
                    pageDisplay.init(folder, this);
                }
                pageDisplay.loadPages(currentFile, null);
            }
        } else if (currentPage != null) {
            Log.i(TAG, "reload: show normal pages");
            if (pageDisplay == null) {
                pageDisplay = new PageViewer();
                pageDisplay.init(folder, this);
            }
            // Here the caller's callback goes to the viewer, so the viewer supplies the result.
            pageDisplay.loadPages(currentFile, callback);
        } else {
            // No source and no current page: the callback is not called at all.
            Log.w(TAG, "reload: no opened page!");
        }
    }

    @Override
    public void onStart() {
        // Shows the empty state whenever a view is attached; the view is not cleared.
        if (view != null) {
            view.showEmpty();
        }
    }

    @Override
    public void onSync() {
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onHeartbeat() {

    }

    @Override
    public void onCount(int count) {

    }

    @Override
    public void onStatus(int status, String message) {

    }

    @Override
    public void onWarningCode(int code, String warnMessage) {

    }

    @Override
    public void onMemberUpdated(RemoteApi.Member member) {
    }

    @Override
    public void onMemberJoined(BinderMember member, long time) {

    }

    @Override
    public void onJoined(List<Attachment> jaa) {
        // The whole list goes to the view once, as soon as any attachment's id equals the current
        // file's id; break stops further updates for the same call.
        if (jaa != null && currentFile != null) {
            for (Attachment ja : jaa) {
                if (ja.getId().equals(currentFile.getId())) {
                    if (view != null) {
                        view.updateItems(jaa);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onMembersLoaded(List<BinderMember> loaded) {

    }

    @Override
    public void onLeft(List<Attachment> jaa) {

    }

    @Override
    public void onBinderMembersRemoved(List<BinderMember> removedMemberList) {

    }

    @Override
    public void onBinderMembersAdded(List<BinderMember> addedMemberList) {

    }

    @Override
    public void onError(int errorCode, String message) {

    }

    @Override
    public void onReset() {
    }

    @Override
    public void onItemsAdded(List<Binder2> resources) {
        if (view != null) {
            view.removeItems(null);
        }
    }

    @Override
    public void onItemsUpdated(final List<BinderFile> items) {
        if (view != null) {
            view.updateItems(items);
        }

        if (attachments != null) {
            ActionEvent event = ActionEvent.create(null, 507);
            EventDispatcher.getInstance().post(event);
        }
    }

    @Override
    public void onItemsRemoved(List<Binder2> ids) {
        if (view != null) {
            view.removeItems(null);
        }
    }

    @Override
    public void onFilesAdded(List<BinderFile> files) {
        // These file and page callbacks pass their lists straight to the matching view method.
        if (view != null) {
            view.addItems(files);
        }
    }

    @Override
    public void onFilesRemoved(List<BinderFile> items) {
        if (view != null) {
            view.removeItems(items);
        }
    }

    @Override
    public void onItemsChanged(List<Binder2> resources) {
        if (view != null) {
            view.updateItems(null);
        }
    }

    @Override
    public void onQueryResults(List<Transaction.TransactionStep> results) {

    }

    @Override
    public void onQueryResultsAppended(List<Transaction.TransactionStep> results) {

    }

    @Override
    public void onFlowUpdated() {
    }

    @Override
    public void onFlowDeleted() {
    }

    @Override
    public void onQueryFailed(List<Transaction.TransactionStep> results) {

    }

    @Override
    public void onMembersAdded(List<Page> pages) {
        if (view != null) {
            view.addItems(pages);
        }
    }

    @Override
    public void onMembersRemoved(List<Page> pages) {
        if (view != null) {
            view.removeItems(pages);
        }
    }

    @Override
    public void onMembersUpdated(List<Page> pages) {
        if (view != null) {
            view.updateItems(pages);
        }
    }

    @Override
    public void onOpened(Attachment ja) {
        if (view != null) {
            view.showEmpty();
        }
    }

    @Override
    public void onStateChanged(boolean closed) {
        // Does nothing once reloading is paused.
        if (!reloadEnabled) {
            return;
        }
        // The sub-folder result is only logged, success or failure.
        subFolderLoader.fetchChildren(null, new ResultCallback<List<Attachment>>() {
            @Override
            public void onSuccess(List<Attachment> result) {
                Log.e(TAG, "subscribeSubFolders: completed!");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        reload(new ResultCallback<List<Item>>() {
            @Override
            public void onSuccess(List<Item> result) {
                // Checked again because pauseReload may have run while the load was in flight.
                if(!reloadEnabled){
                    return;
                }
                Log.i(TAG, "reload - onCompleted called with: response = {}", result);

                List<Item> items = new ArrayList<>();
                // Each BinderFile is replaced by its pages, or kept when it has none; every other
                // item is kept as is. Example: a file with three pages and one loose page become
                // four entries. The result must not be null here.
                for (Item item : result) {
                    Log.d(TAG, "reload is file : " + item);
                    if (item instanceof BinderFile) {
                        BinderFile file = (BinderFile) item;
                        List<Page> pages = file.getPages();
                        if (pages != null && !pages.isEmpty()) {
                            Log.d(TAG, "reload is file : pages = " + pages);
                            items.addAll(pages);
                        } else {
                            items.add(file);
                        }
                    } else {
                        Log.d(TAG, "reload 2 is page : " + item);
                        items.add(item);
                    }
                }
                Log.d(TAG, "reload 2 is page size : " + items.size());

                // keep only the pages of the current file
                if (currentPage != null) {
                    // An item stays only when both it and the current page resolve to a file and
                    // the two files are equal. Example: with the current page in file A, pages of
                    // A stay, pages of B go, and any item that is neither Page nor BinderFile
                    // goes.
                    if (filterEnabled) {
                        Iterator<Item> iterator = items.iterator();
                        while (iterator.hasNext()) {
                            Item item = iterator.next();

                            // Recomputed for each item but gives the same file each time, since
                            // currentPage does not change inside the loop.
                            Item file1 = null;
                            if (currentPage instanceof Page) {
                                file1 = ((Page) currentPage).getFile();
                            } else if (currentPage instanceof BinderFile) {
                                file1 = (BinderFile) currentPage;
                            }

                            Item file2 = null;
                            if (item instanceof Page) {
                                file2 = ((Page) item).getFile();
                            } else if (item instanceof BinderFile) {
                                file2 = (BinderFile) item;
                            }

                            if (file1 == null || file2 == null || (!file1.equals(file2))) {
                                iterator.remove();
                            }
                        }
                    }
                }

                // update view
                if (view != null) {
                    // The list is set before the page is selected, and resolveCurrentPage runs
                    // first so selectPage gets a Page when the current file has a first page.
                    view.hideLoading();
                    view.setListItems(items);
                    resolveCurrentPage();
                    if (currentPage != null) {
                        view.selectPage(currentPage);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On failure the loading indicator is hidden and the list already shown is left as
                // it was.
                Log.e(TAG, "reload - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }
    @Override
    public void onUpdated(List<Attachment> ja) {
    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onActivitiesAdded(List<Feed> activities) {
        if (activities != null && !activities.isEmpty()) {
            for (Feed activity : activities) {
                int activityType = activity.getType();
                if (activityType == 606) {
                    if (view != null && !activity.isTodoAttachmentDeleted()) {
                        view.removeItems(null);
                    }
                }
            }
        }
    }

    @Override
    public void onActivitiesUpdated(List<Feed> activities) {

    }

    @Override
    public void onActivitiesDeleted(List<Feed> activities) {
        // Each type has its own deletion flag; an update is sent when that flag is set or when
        // isInProgress finds the original file of the first reference deleted. Types other than
        // 606, 1206 and 1231 are ignored.
        if (activities != null && !activities.isEmpty()) {
            for (Feed activity : activities) {
                int activityType = activity.getType();
                if (activityType == 606) {
                    if (view != null && (activity.isTodoAttachmentDeleted() || isInProgress(activity))) {
                        view.updateItems(null);
                    }
                } else if (activityType == 1206) {
                    if (view != null && (activity.isSignatureAttachmentDeleted() || isInProgress(activity))) {
                        view.updateItems(null);
                    }
                } else if (activityType == 1231) {
                    if (view != null && (activity.isTransactionAttachmentDeleted() || isInProgress(activity))) {
                        view.updateItems(null);
                    }
                }
            }
        }
    }

    /**
     * A BinderFile becomes its first page when there is one; a Page, null or a file with no first
     * page is left as it is, so calling this twice changes nothing more.
     */
    private void resolveCurrentPage() {
        if (currentPage instanceof BinderFile) {
            Page page = ((BinderFile) currentPage).getFirstPage();
            if (page != null) {
                this.currentPage = page;
            }
        }
    }

    @Override
    public void pauseReload(){
        // Nothing in this class sets the flag back, so reloads stay off for the rest of this
        // presenter's life.
        reloadEnabled = false;
    }
}

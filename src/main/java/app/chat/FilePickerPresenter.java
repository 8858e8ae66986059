/*
 * Loads and tracks a binder's file list for a SrPresenterView. init builds a board filter from the
 * binder, creates the source and list loaders and hands the filter and this presenter to the list
 * loader; attachView then registers with the source loader and asks it for the binder's details.
 * Each onStateChanged reloads the full list into showAllSrs, while onFilesUpdated and
 * onFilesRemoved forward deltas to showOpenSrs and showClosedSrs. Calls go init, attachView, then
 * destroy, which shuts both loaders down; every view call is skipped while the view is null.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.meet.BinderFileManager;
import app.meet.BinderInteractor;
import app.meet.ChatService;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Page;
import app.model.Room;
import app.model.UserBinder;

import java.util.List;

public class FilePickerPresenter implements SrPresenter, RemoteApi.SyncListener, ChatService.StateListener {
    private UserBinder binder;
    
    private RemoteApi sourceLoader;
    
    private ChatService listLoader;
    
    private SrPresenterView view;
    
    /**
     * Query object that carries only the binder's board id; built in init and passed to the list
     * loader.
     */
    private Room filter;
    
    /**
     * Ends in exactly one showAllSrs call: the list on success, null on error, or null at once
     * when destroy has already closed the loader.
     */
    private void loadFiles() {
        if (listLoader == null) {
            if (view != null) {
                view.showAllSrs(null);
            }
            return;
        }
        listLoader.listItems(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                if (view != null) {
                    view.showAllSrs(result);
                }
            }
            
            @Override
            public void onError(int status, String error) {
                if (view != null) {
                    view.showAllSrs(null);
                }
            }
        });
    }
    
    @Override
    public void init(@NonNull UserBinder binder) {
        this.binder = binder;
        filter = new Room();
        filter.setBoardId(this.binder.getBoardId());
        sourceLoader = new BinderInteractor();
        listLoader = new BinderFileManager();
        listLoader.sendRequest(filter, this, null);
    }
    
    @Override
    public void onStart() {
        
    }
    
    /**
     * Needs init to have run first, since sourceLoader is used without a null check; the presenter
     * joins the sync listeners before requesting the binder's details.
     */
    @Override
    public void attachView(SrPresenterView view) {
        this.view = view;
        sourceLoader.addListener(this);
        sourceLoader.fetchItemDetails(binder, null);
    }
    
    /**
     * Added files are not forwarded; only updates and removals reach the view.
     */
    @Override
    public void onFilesAdded(List<BinderFile> binderFiles) {
    
    }
    
    @Override
    public void onFilesUpdated(List<BinderFile> binderFiles) {
        if (view != null) {
            view.showOpenSrs(binderFiles);
        }
    }
    
    @Override
    public void onFilesRemoved(List<BinderFile> binderFiles) {
        if (view != null) {
            view.showClosedSrs(binderFiles);
        }
    }
    
    /**
     * Each loader is nulled after shutdown, so a second destroy does nothing and a later loadFiles
     * reports null instead of touching a closed loader.
     */
    @Override
    public void destroy() {
        if (sourceLoader != null) {
            sourceLoader.disconnect();
            sourceLoader = null;
        }
        if (listLoader != null) {
            listLoader.close();
            listLoader = null;
        }
    }
    
    /**
     * Leaves this presenter registered with sourceLoader; callbacks that still arrive are dropped
     * by the view null checks.
     */
    @Override
    public void detachView() {
        this.view = null;
    }
    
    @Override
    public void onPause() {
        
    }
    
    /**
     * From here to the end, the member, sync and connection callbacks are empty except
     * onStateChanged.
     */
    @Override
    public void onMemberUpdated(RemoteApi.Member member) {
    
    }
    
    @Override
    public void onMembersUpdated(List<Page> list) {
    
    }
    
    @Override
    public void onMembersAdded(List<Page> list) {
    
    }
    
    @Override
    public void onMembersRemoved(List<Page> list) {
    
    }
    
    @Override
    public void onResume() {
        
    }
    
    @Override
    public void onSync() {
    
    }
    
    @Override
    public void onCount(int count) {
    
    }
    
    @Override
    public void onWarningCode(int code, String message) {
    
    }
    
    @Override
    public void onSyncError(int status, String error) {
    
    }
    
    @Override
    public void onReset() {
    
    }
    
    @Override
    public void onBinderMembersAdded(List<BinderMember> list) {
    
    }
    
    @Override
    public void onMemberJoined(BinderMember member, long timestamp) {
    
    }
    
    @Override
    public void onBinderMembersRemoved(List<BinderMember> list) {
    
    }
    
    @Override
    public void onMembersLoaded(List<BinderMember> list) {
    
    }
    
    @Override
    public void onHeartbeat() {
    
    }
    
    @Override
    public void onStatus(int status, String error) {
    
    }
    
    @Override
    public void onUpdated(List<Attachment> attachments) {
    
    }
    
    /**
     * The flag is not read: a change either way triggers a full reload.
     */
    @Override
    public void onStateChanged(boolean enabled) {
        loadFiles();
    }
    
    @Override
    public void onOpened(Attachment attachment) {
    
    }
    
    @Override
    public void onLeft(List<Attachment> attachments) {
    
    }
    
    @Override
    public void onJoined(List<Attachment> attachments) {
    
    }
    
    @Override
    public void onConnected() {
    
    }
    
    @Override
    public void onDisconnected() {
    
    }
}

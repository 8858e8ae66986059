/*
 * Presents the file and folder list of one binder. attachBinder builds the loader, folder
 * controller and pin manager; attachView registers a sync listener and starts loading; destroy
 * releases all of them and unregisters from the EventBus, so calls must come in that order. The
 * open folder lives in currentFolder, which only deleteBinder and destroy change; deleteBinder
 * also pushes the folder, its menus and the folder lists to the view. Most file operations create
 * a BinderFileManager, point it at the loader's account with sendRequest, and report back to the
 * view only while one is attached. Copy and move run in two steps: the files are stored first,
 * then used when an EventBus event names the target binder and folder.
 */
package app.filelist;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.binder.ui.common.BinderChangeListener;
import com.belrazo.binder.ui.common.BinderController;
import com.belrazo.binder.ui.common.BinderStateListener;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import app.model.Attachment;
import app.model.Attachment2;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.BinderUser;
import app.model.Document2;
import app.model.Element2;
import app.model.Item;
import app.model.KeyValue;
import app.model.Page;
import app.model.Room;
import app.model.UserBinder;

import app.config.FeatureFlags2;

import app.meet.BinderFileManager;
import app.meet.BinderInteractor;
import app.meet.ChatService;
import app.meet.MeetingApi;
import app.meet.RemoteApi;
import app.meet.RequestConfig;
import app.meet.Reporter;
import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.meet.BinderService;

import app.util.BinderUtil;
import app.util.ItemUtils;

import app.core.ClientFactory;
import board.LocalBoardManager;
import pin.PinManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import livechat.ClientDelegate;
import qg.BinderEvent;
import event.BusEvent;
import app.config.FeatureFlags;
import parcel.ParcelUtils;
import files.FileNameUtil;
import text.StringHelper;
import app.contacts.ContactItem;
import app.core.AppContext;
import mvp.BasePresenter;
import app.api.ApiClient;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import we.DocumentResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves as presenter, file manager and item provider, and also receives team, folder-change and
 * folder-state callbacks; the BinderController built in attachBinder is passed this instance
 * twice.
 */
public class FilesPresenter extends BasePresenter<BinderView, Room> implements FileListView,
        FileManager, ItemProvider, RemoteApi.TeamListener, BinderChangeListener, BinderStateListener {

    private final static String TAG = "FilesPresenter";
    /**
     * Holds the element list stored by subscribeElements4's listener. The AtomicReference lets
     * that listener store a list and a later call read it without extra locking. destroy clears
     * it.
     */
    private AtomicReference<List<Element2>> elementsRef = new AtomicReference<List<Element2>>();
    /**
     * The current selection for emailing public links (event 112, type 3). requestPublicViewUrl
     * leaves just one file here and showBinderDetail just one folder. After a send, all three
     * lists are emptied whether it succeeds or fails, and destroy sets them to null.
     */
    private List<Page> selectedElements;
    private List<Attachment> selectedFolders;
    private List<BinderFile> selectedFiles;
    /**
     * Files stored by deleteFiles2 and downloadFiles while they wait for a copy (event 125) or
     * move (event 126) target. Each is reset to null once its operation ends, fails or cannot
     * start.
     */
    private List<BinderFile> pendingCopyFiles;
    private List<BinderFile> pendingMoveFiles;
    /**
     * Null while detached. Results can arrive after detachView, so callbacks check it before
     * touching the view.
     */
    private BinderView view;
    /**
     * Loader for this binder, created in attachBinder and disconnected and nulled in destroy. Its
     * getAccount result is what each new BinderFileManager is pointed at.
     */
    private RemoteApi boardLoader;

    /**
     * The folder now shown. Null takes the same view path in deleteBinder as any folder that is
     * neither type 30 nor type 20.
     */
    private Attachment currentFolder;

    /**
     * Content whose public link requestPublicViewUrl bound for a Document2. Event 112 with type 2
     * emails it and then clears it.
     */
    private Attachment2 pendingEmailLinkFile;

    /**
     * Tags from the binder settings. While this is null, isSearching and canLoadMore both return
     * true.
     */
    private Map<String, String> tags;

    /**
     * Copied from the has_board_owner_delegate setting and returned by isAllSelected. It stays
     * false until the settings arrive.
     */
    private boolean hasBoardOwnerDelegate;

    private Room binder;
    private String binderId;
    /**
     * Set once showMessage starts a local-board sync, so a later call does not start another. Only
     * destroy sets it back to false, and while it is true isRefreshing returns false.
     */
    private boolean syncing;

    /**
     * Files in the current shareFiles run that have no result yet. The collected files are shown
     * when this reaches zero.
     */
    private int pendingCount;

    private BinderController binderController;

    /**
     * Operator that shareFiles reuses for remote downloads. It is created and pointed at the
     * account the first time it is needed; the other methods create a fresh operator for each
     * call.
     */
    private ChatService fileOperator;

    private PinManager pinManager;

    /**
     * Set by checkSocialSuspended: "1" makes it true and any other value makes it false.
     */
    private boolean socialSuspended;

    /**
     * Creates the three selection lists up front, so event 112 and the public-link callbacks can
     * clear and fill them before any selection exists.
     */
    public FilesPresenter() {
        selectedFiles = new ArrayList<>();
        selectedFolders = new ArrayList<>();
        selectedElements = new ArrayList<>();
    }

    @Override
    public void attachBinder(Room binder) {
        // Pairs with the unregister at the end of destroy; onSubscribeEvent receives events from
        // this point on.
        EventBus.getDefault().register(this);
        this.binder = binder;
        // The loader and controller must exist before attachView, which registers listeners on
        // boardLoader and fetches details through it.
        this.boardLoader = new BinderInteractor();
        binderId = binder.getId();
        pinManager = new PinManager(ClientFactory.getClient(), binder.getId());
        binderController = new BinderController(binder, this, this, true, true);
    }

    @Override
    public void attachView(BinderView binderView) {
        this.view = binderView;
        // Progress stays on until a later callback hides it, such as deleteBinder once the state
        // listener runs with a view attached.
        binderView.showProgress();
        boardLoader.registerListeners(new RemoteApi.EmptySyncListener() {

            @Override
            public void onDisconnected() {
                if (view != null) {
                    view.showRetry();
                }
            }

            // Loading or removing members refetches the whole member list through loadBoardMembers
            // instead of using the list passed in.
            @Override
            public void onMembersLoaded(List<BinderMember> members) {
                loadBoardMembers();
            }

            @Override
            public void onMembersAdded2(List<BinderMember> members) {
                if (view != null) {
                    view.showRetry();
                }

                // Only while a type-30 folder is open: if the current user is among the added
                // members, showEmptyState re-applies the current folder. The member list is
                // reloaded in this case only.
                if (currentFolder != null && currentFolder.getFolderType() == 30) {
                    for (BinderMember member : members) {
                        if (member.isMyself2()) {
                            showEmptyState();
                            break;
                        }
                    }
                    loadBoardMembers();

                }
            }

            @Override
            public void onMembersRemoved2(List<BinderMember> members) {
                loadBoardMembers();
            }

            @Override
            public void onStateChanged(boolean loaded) {
                // After a state change, settings, teams, members and groups are requested one
                // after another without waiting on each other. Each callback fills its own field
                // or view part, and errors are ignored.
                if (boardLoader != null) {
                    boardLoader.fetchSettings(new ResultCallback<Map<String, Object>>() {
                        @Override
                        public void onSuccess2(Map<String, Object> settings) {
                            // The delegate flag is cast to Boolean and the tags to a string map. A
                            // key missing from the settings leaves the previous value in place.
                            if (settings.containsKey("has_board_owner_delegate")) {
                                hasBoardOwnerDelegate = (Boolean) settings.get("has_board_owner_delegate");
                            }

                            if (settings.containsKey("tags")) {
                                tags = (Map<String, String>) settings.get("tags");
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String message) {

                        }
                    });

                    boardLoader.fetchTeams(new ResultCallback<List<KeyValue>>() {
                        @Override
                        public void onSuccess2(List<KeyValue> result) {
                            checkSocialSuspended(result);
                        }

                        @Override
                        public void onError3(int errorCode, String message) {

                        }
                    });

                    loadBoardMembers();

                    boardLoader.fetchGroups(new ResultCallback<List<BinderUser>>() {
                        @Override
                        public void onSuccess2(List<BinderUser> result) {
                            if (view != null) {
                                view.showMembers(result);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String message) {

                        }
                    });
                }

                // Runs even when boardLoader is null. It re-applies the current folder so the view
                // and the controller match the loaded state.
                deleteBinder(currentFolder);
            }
        }, this);

        // Starts loading the binder's details, with the listeners above already registered.
        boardLoader.fetchDetails(binderId, null);
    }

    @Override
    public void detachView() {
        // Only the view is dropped; the loader, controller and EventBus registration stay alive
        // until destroy.
        this.view = null;
    }

    @Override
    public void destroy() {
        // The controller and loader are released and nulled, so later callbacks that check
        // boardLoader or binderController skip their work.
        if (binderController != null) {
            binderController.cleanup();
            binderController = null;
        }
        if (boardLoader != null) {
            boardLoader.disconnect();
            boardLoader = null;
        }

        if (pinManager != null) {
            pinManager.release();
        }

        currentFolder = null;
        binderId = null;
        pendingCopyFiles = null;
        pendingMoveFiles = null;
        selectedFiles = null;
        selectedElements = null;
        selectedFolders = null;
        elementsRef.set(null);
        syncing = false;

        // Matches the registration in attachBinder.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fetches members with the false flag and shows them. For standard users, contacts are
     * appended to the same list first; if that contacts request fails, nothing is shown for this
     * round. Errors from the member request are ignored.
     */
    private void loadBoardMembers() {
        if (boardLoader != null) {
            boardLoader.fetchFilteredUsers(false, new ResultCallback<List<BinderMember>>() {
                @Override
                public void onSuccess2(final List<BinderMember> binderMembers) {
                    if (SessionManager.getInstance().getCurrentUser().isStandardUser()) {
                        // add all contacts for standard user
                        boardLoader.fetchContacts(new ResultCallback<List<BinderMember>>() {
                            @Override
                            public void onSuccess2(List<BinderMember> contacts) {
                                // Contacts are appended to the list from the first request, so the
                                // view gets members followed by contacts, with duplicates kept.
                                binderMembers.addAll(contacts);
                                if (view != null) {
                                    view.showUsers(binderMembers);
                                }
                            }

                            @Override
                            public void onError3(int errCode, String errMsg) {
                            }
                        });
                    } else {
                        if (view != null) {
                            view.showUsers(binderMembers);
                        }
                    }
                }

                @Override
                public void onError3(int errCode, String errMsg) {
                }
            });
        }
    }

    @Override
    public void showMessage(final String name) {
        // Creates a folder named name. A local binder is synced first, and the creation is passed
        // on as a CREATE_FOLDER BinderEvent; a remote binder creates the folder directly under
        // currentFolder. A local binder that is already syncing takes neither branch, so the call
        // does nothing.
        if (!syncing && binder.isLocal()) {
            LocalBoardManager.sync(binder.getId(), new ResultCallback<String>() {
                @Override
                public void onSuccess2(String binderId) {
                    Log.i(TAG, "syncLocalBoard: response={}", binderId);
                    BinderService.getInstance().getBinderApi().fetchBinder(binderId, new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess2(UserBinder binder) {
                            Log.i(TAG, "queryBinder: success");

                            // The event pairs this presenter's binder id with the UserBinder
                            // fetched for the synced id, and carries the folder name.
                            BinderEvent event = new BinderEvent(BinderEvent.Action.CREATE_FOLDER, FilesPresenter.this.binder.getId(), binder);
                            event.setFolderName(name);
                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
                }
            });
            // Set right after the sync request, without waiting for its result, so repeated calls
            // while the request runs do nothing.
            syncing = true;
        } else if (!binder.isLocal() && binderController != null) {
            if (view != null) {
                view.showProgress();
            }

            // The new folder goes under currentFolder, null included. On success it becomes the
            // current folder through deleteBinder.
            binderController.getOperations().createFolder(name, currentFolder, new ResultCallback<Attachment>() {
                @Override
                public void onSuccess2(Attachment item) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    deleteBinder(item);
                }

                @Override
                public void onError3(int errCode, String errMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errCode, errMessage);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void addFile(BinderFile file) {
        if (binderController != null) {
            // Cancels the upload of the given file through the controller's operations. The
            // outcome is only logged and the view is not updated here.
            binderController.getOperations().cancelUpload(file, new ResultCallback<Void>() {
                @Override
                public void onSuccess2(Void unused) {
                    Log.i(TAG, "cancelUploadingFile(), success!");
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void renameFile3(BinderFile file, String newFileName) {
        ChatService operator = new BinderFileManager();
        // Each fresh operator is pointed at the loader's account before its operation; the same
        // two-step set-up recurs through the class.
        operator.sendRequest(boardLoader.getAccount(), null, null);
        // The file's extension is kept: extension txt with newFileName plan renames the item to
        // plan.txt. With an empty extension, newFileName is used unchanged.
        operator.renameItem(file, !StringHelper.isEmpty(file.getExtension()) ? newFileName + "." + file.getExtension() : newFileName, new ResultCallback<Void>() {
            @Override
            public void onSuccess2(Void result) {

            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void shareFiles(List<BinderFile> files, Context context) {
        if (view != null) {
            view.showProgress();
        }
        // Synchronized because OkHttp runs onResponse on a background thread, where copied files
        // are added to this list.
        final List<File> shareFiles = Collections.synchronizedList(new ArrayList<>());
        // Counts files that have no result yet. The branches below decrement it as each file
        // finishes or fails, and the decrement that reaches zero hides progress and shows the
        // list. Example: with three files, two with local content paths and one remote, the count
        // is 1 after the loop, and the remote result brings it to 0.
        pendingCount = files.size();
        for (final BinderFile file : files) {
            final Attachment2 attachment2 = file.getContent();
            Page page = file.getPage();
            // Files that have content and no page with elements are copied from that content. All
            // other files go through the remote public-URL download below.
            if (attachment2 != null && (!(page != null && page.hasElements()))) {
                // Without a local path, the content is fetched first and copied in onComplete;
                // with a path, it is copied at once.
                if (TextUtils.isEmpty(attachment2.getContentPath())) {
                    attachment2.uploadContent(new Item.DownloadCallback() {
                        @Override
                        public void onProgress(String documentReviewId, long completed, long total) {

                        }

                        @Override
                        public void onComplete(String documentId, String localPath) {
                            String name = file.getFileName();
                            String filePath = AppContext.getDownloadDir().getPath();
                            File src = new File(localPath);
                            try {
                                // The copy goes into the download directory under the file's own
                                // name, as checked by resolveShareDestination. A rejected or
                                // failed copy is only printed, and that file is left out of the
                                // result.
                                File dest = resolveShareDestination(filePath, name);
                                FileUtilsCompat.copyFile(src, dest, false);
                                shareFiles.add(dest);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Decremented whether the copy worked or not, so the count still
                            // reaches zero.
                            pendingCount--;
                            if (pendingCount == 0 && view != null) {
                                view.hideProgress();
                                view.showLocalFiles(shareFiles);
                            }
                        }

                        @Override
                        public void onError(String documentId, int error, String message) {
                            pendingCount--;
                            if (pendingCount == 0 && view != null) {
                                view.hideProgress();
                                view.showLocalFiles(shareFiles);
                            }
                        }
                    });
                } else {
                    String name = file.getFileName();
                    String filePath = AppContext.getDownloadDir().getPath();
                    File src = new File(attachment2.getContentPath());
                    try {
                        File dest = resolveShareDestination(filePath, name);
                        FileUtilsCompat.copyFile(src, dest, false);
                        shareFiles.add(dest);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Decremented right away. If every file takes this path, the loop ends at zero
                    // and the check after it shows the list.
                    pendingCount--;
                }

            } else {
                // Created lazily and kept in a field, so later shares reuse the same operator and
                // its sendRequest set-up.
                if (fileOperator == null) {
                    fileOperator = new BinderFileManager();
                    fileOperator.sendRequest(boardLoader.getAccount(), null, null);
                }
                List<BinderFile> subscribeFiles = new ArrayList<>();
                subscribeFiles.add(file);
                // Subscribes one file at a time, with no pages. The Reporter supplies the download
                // URL for that file.
                fileOperator.subscribeAll(subscribeFiles, null, new Reporter() {
                    @Override
                    public void reportEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                        // Sends the URL with the non-standard method name DOWNLOAD and no body;
                        // the JSON reply is parsed into DocumentResponse.
                        Request request = new Request.Builder().url(downloadUrl)
                                .method("DOWNLOAD", null)
                                .build();
                        Call call = new ApiClient().newCall(request);
                        call.enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ResponseBody responseBody = response.body();
                                Gson gson = new Gson();
                                DocumentResponse resp = gson.fromJson(responseBody.string(), DocumentResponse.class);
                                if (resp != null && resp.getData() != null && !TextUtils.isEmpty(resp.getData().getUrl())) {
                                    Page page = file.getPage();
                                    String name = file.getFileName();
                                    // Pages of type 0 or 20, or pages with elements, are shared as
                                    // PDF: the name gets FileNameUtil.getNameSuffix of itself plus
                                    // .pdf appended.
                                    if (page != null && (page.getPageType() == 0 || page.getPageType() == 20 || page.hasElements())) {
                                        name = name + FileNameUtil.getNameSuffix(name) + ".pdf";
                                    }
                                    String filePath = AppContext.getDownloadDir().getPath();
                                    // The url in the response data is used as the path of the
                                    // source file to copy.
                                    File src = new File(resp.getData().getUrl());
                                    try {
                                        File dest = resolveShareDestination(filePath, name);
                                        FileUtilsCompat.copyFile(src, dest, false);
                                        shareFiles.add(dest);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // This decrement runs even when the response has no data or no
                                // URL. This makes sure the counter still reaches zero and progress
                                // ends. It runs on the main thread, like the view it updates.
                                AppExecutors.mainHandler().post(() -> {
                                    pendingCount--;
                                    if (pendingCount == 0 && view != null) {
                                        view.hideProgress();
                                        view.showLocalFiles(shareFiles);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A network failure also counts as done, and is posted to the main
                                // handler like the success path.
                                AppExecutors.mainHandler().post(() -> {
                                    pendingCount--;
                                    if (pendingCount == 0 && view != null) {
                                        view.hideProgress();
                                        view.showLocalFiles(shareFiles);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void reportError(int errorCode, String message) {
                        // With no download URL, the file counts as finished and nothing is added.
                        pendingCount--;
                        if (pendingCount == 0 && view != null) {
                            view.hideProgress();
                            view.showLocalFiles(shareFiles);
                        }
                    }
                });
            }
        }
        // Covers an empty list, and runs where every file was handled during the loop; otherwise a
        // later callback shows the list.
        if (pendingCount == 0) {
            if (view != null) {
                view.hideProgress();
                view.showLocalFiles(shareFiles);
            }
        }
    }

    @Override
    public void showBinder(Attachment ub) {
        // If the folder and all its sub-folders hold no files, setMuted(ub, true) is sent and
        // progress ends with its result. Otherwise progress ends at once and the empty state is
        // hidden.
        this.showProgress();
        boolean hideBoard = isFolderTreeEmpty(ub);
        if (hideBoard) {
            ChatService operator = new BinderFileManager();
            operator.sendRequest(boardLoader.getAccount(), null, null);
            operator.setMuted(ub, true, new ResultCallback<Void>() {
                @Override
                public void onSuccess2(Void unused) {
                    FilesPresenter.this.hideProgress();
                }

                @Override
                public void onError3(int errCode, String errMessage) {
                    Log.e(TAG, "deleteFolder(), errorCode={}, message={}", errCode, errMessage);
                    FilesPresenter.this.hideProgress();
                }
            });
        } else {
            this.hideProgress();
            if (view != null) {
                view.hideEmpty();
            }
        }
    }

    /**
     * Builds dirPath/name and rejects any name whose canonical path leaves dirPath. Example: dir
     * /d with name a.pdf gives /d/a.pdf, which starts with /d/ and is returned; name ../x.pdf
     * resolves to /x.pdf and throws IOException. The prefix gets a trailing separator, so a
     * sibling such as /d2/x.pdf cannot pass as being inside /d.
     */
    private static File resolveShareDestination(String dirPath, String name) throws IOException {
        File dest = new File(dirPath, name);
        // dirPath/. is canonicalised the same way as dest, so both paths are compared in one
        // resolved form.
        String basePath = new File(dirPath, ".").getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!dest.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return dest;
    }

    /**
     * Depth-first check that a folder and all its descendants hold no files; it returns at the
     * first non-empty file list. Example: an empty folder whose only child holds one file gets
     * false from the child, and so returns false. A null file list counts as empty.
     */
    private boolean isFolderTreeEmpty(Attachment folder) {
        List<BinderFile> files = folder.getFiles();
        if (files != null && !files.isEmpty()) {
            return false;
        }

        for (Attachment child : folder.getChildren()) {
            if (!isFolderTreeEmpty(child)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void requestPublicViewUrl(final BinderFile file) {
        if (file instanceof Document2) {
            // signature files share their signed content, or the plain content when there is none
            pendingEmailLinkFile = ((Document2) file).getSignedContent();
            if (pendingEmailLinkFile == null) {
                pendingEmailLinkFile = file.getContent();
            }
            // The chosen content stays in pendingEmailLinkFile for event 112 with type 2. This
            // path leaves the selection lists alone and shows no progress.
            boardLoader.bindEvent(pendingEmailLinkFile, new Reporter() {
                @Override
                public void reportEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (view != null) {
                        view.showInvite(file, viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void reportError(int errorCode, String message) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", errorCode, message);
                }
            });
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        ChatService operator = new BinderFileManager();
        operator.sendRequest(boardLoader.getAccount(), null, null);
        operator.fetchPublicViewUrl(file, new Reporter() {
            @Override
            public void reportEvent(String viewUrl, String pictureUrl,
                                    String downloadUrl) {
                if (view != null) {
                    view.hideProgress();

                    // The selection becomes exactly this file, so a later type 3 email of public
                    // links sends it alone. This happens only when a view is attached.
                    selectedFolders.clear();
                    selectedFiles.clear();
                    selectedElements.clear();
                    selectedFiles.add(file);
                    view.showInvite(file, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void reportError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showItemAction(file, errorCode, message);
                }
            }
        });
    }

    @Override
    public void showBinderDetail(Attachment folder) {
        if (view != null) {
            view.showProgress();
        }

        ChatService operator = new BinderFileManager();
        operator.sendRequest(boardLoader.getAccount(), null, null);
        // The unsubscribe Reporter returns the folder's view, picture and download URLs, which are
        // then shown as an invite.
        operator.unsubscribe(folder, new Reporter() {
            @Override
            public void reportError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showItemAction(folder, errorCode, message);
                }
            }

            @Override
            public void reportEvent(String viewUrl, String pictureUrl,
                                    String downloadUrl) {
                if (view != null) {
                    view.hideProgress();

                    selectedFiles.clear();
                    selectedFolders.clear();
                    selectedElements.clear();
                    // The selection becomes exactly this folder, ready for a later type 3 email.
                    selectedFolders.add(folder);
                    view.showInvite(folder, viewUrl, pictureUrl, downloadUrl);
                }
            }
        });
    }

    @Override
    public void onBinderFileOrderUpdated(Attachment binderFolder) {
        Log.d(TAG, "onBinderFileOrderUpdated: ");
        if (view != null) {
            // A changed file order only makes the view call showEmpty; nothing is reloaded here.
            view.showEmpty();
        }
    }

    @Override
    public void showBinderInfo(Document2 file, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", file, reason);
        showProgress();
        // Sends the file and reason through acceptInvitation. Progress is shown before the call
        // and hidden after either outcome.
        boardLoader.acceptInvitation(file, reason, new ResultCallback<Void>() {
            @Override
            public void onSuccess2(Void aVoid) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", aVoid);
                hideProgress();
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                if (view != null) {
                    // Only status 400 with exactly the message item object not found counts as a
                    // missing file; any other error refreshes the view.
                    if (errorCode == 400 && "item object not found".equals(message)) {
                        view.showFileNotFound();
                    } else {
                        view.refresh();
                    }
                }
            }
        });

    }

    @Override
    public void showFileAction(final String name, final Attachment2 attachment2, final BinderFile file) {
        // Nothing happens without content, or after destroy has cleared boardLoader.
        if (attachment2 == null) {
            return;
        }

        if (boardLoader != null) {
            showProgress();
            boardLoader.bindEvent(attachment2, new Reporter() {
                @Override
                public void reportEvent(String viewUrl, String pictureName, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureName, downloadUrl);
                    if (view != null) {
                        // The title is the content's full name or, for a Document2,
                        // FileNameUtil.getNameSuffix of its display name plus .pdf.
                        String title = attachment2.getFullName();
                        if (file instanceof Document2) {
                            title = FileNameUtil.getNameSuffix(((Document2) file).getDisplayFileName()) + ".pdf";
                        }
                        view.showFileAction(downloadUrl, title, file);
                    }
                    hideProgress();
                }

                @Override
                public void reportError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        // On error, the content's own url is used as a fallback, and the error is
                        // shown only when that url is empty. The fallback hands the view
                        // getResourceFile instead of file.
                        String name = attachment2.getUrl();
                        if (TextUtils.isEmpty(name)) {
                            view.showError(errorCode, message);
                        } else {
                            String title = attachment2.getFullName();
                            if (file instanceof Document2) {
                                title = FileNameUtil.getNameSuffix(((Document2) file).getDisplayFileName()) + ".pdf";
                            }
                            view.showFileAction(name, title, attachment2.getResourceFile());
                        }
                    }
                    hideProgress();

                }
            });
        }
    }

    @Override
    public void showPages(final String prefix, final List<Page> pages, final boolean original) {
        // Only the first page sets the file and title, but every page in the list is subscribed.
        // Traced: file name report.docx with original false gives report.pdf; a type 20 page named
        // page with original true gives page.html; with no file name and sequence 3, the name is
        // 3, or 3.pdf when original is false. Cutting at the first dot turns a.b.c into a.pdf.
        if (pages == null || pages.isEmpty()) {
            return;
        }
        final Page p = pages.get(0);
        BinderFile bf = p.getFile();
        String name = bf != null ? bf.getFileName() : null;
        if (TextUtils.isEmpty(name)) {
            name = p.getSequence() + "";
        }

        // Type 70 adds .mp4 and type 20 adds .html before the PDF step; when original is false,
        // that step cuts the added suffix off again.
        if (p.getPageType() == 70) {
            name = name + ".mp4";
        }

        if (p.getPageType() == 20) {
            name = name + ".html";
        }
        if (!original) {
            if (name.contains(".")) {
                name = name.substring(0, name.indexOf("."));
            }
            name = name + ".pdf";
        }
        final String title = name;
        final BinderFile finalFile = bf;
        if (view != null) {
            view.showProgress();
        }
        ChatService operator = new BinderFileManager();
        operator.sendRequest(boardLoader.getAccount(), null, null);
        operator.subscribeAll(null, pages, new Reporter() {
            @Override
            public void reportError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, message);
                }
            }

            @Override
            public void reportEvent(String viewUrl, String pictureUrl,
                                    String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                // The link is rebuilt on the configured server as /board/ plus binderId plus
                // prefix, keeping only the part of downloadUrl from its last &t= on. Example: a
                // downloadUrl ending in ?x=1&t=abc adds &t=abc.
                String url = AppContext.getInstance().getServerUrl() + "/board/" + binderId + prefix;
                url += downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                if (view != null) {
                    view.hideProgress();
                    view.showFileAction(url, title, finalFile);
                }
            }
        });
    }

    @Override
    public void showFiles(List<BinderFile> binderFiles) {
        // Only the first element chooses the path. If it is a Document2, just that element goes to
        // cancelInvitation; otherwise the whole list goes to removeItems. Results are only logged.
        if (binderFiles != null && binderFiles.get(0) instanceof Document2) {
            boardLoader.cancelInvitation(binderFiles.get(0), new ResultCallback<Void>() {
                @Override
                public void onSuccess2(Void unused) {
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            ChatService operator = new BinderFileManager();
            operator.sendRequest(boardLoader.getAccount(), null, null);
            operator.removeItems(binderFiles, new ResultCallback<Void>() {
                @Override
                public void onSuccess2(Void unused) {
                }

                @Override
                public void onError3(int errCode, String errMessage) {
                    Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errCode, errMessage);
                }
            });
        }
    }

    @Override
    public boolean isOffline() {
        return BinderUtil.hasChannelType(binder);
    }

    @Override
    public void deleteBinder(Attachment ub) {
        // Makes ub the current folder and redraws the view around it. With no view attached, only
        // currentFolder changes and the controller is not told.
        Attachment previous = this.currentFolder;
        this.currentFolder = ub;
        if (view != null) {
            view.showBinderOptions(ub);
            view.showBinderMove(previous, ub);

            // Folder types 30 and 20 call setRefreshing(false) and show their own menu. Any other
            // type, and null, call setRefreshing(true) and show the menu with null.
            if (ub != null && ub.getFolderType() == 30) {
                view.setRefreshing(false);
                view.showBinderMenu(ub);
            } else if (ub != null && ub.getFolderType() == 20) {
                view.setRefreshing(false);
                view.showBinderMenu(ub);
            } else {
                view.setRefreshing(true);
                view.showBinderMenu(null);
            }

            binderController.setCurrentFolder(ub);
            view.hideProgress();
            // A type-30 folder with no deleted folders in the controller is left at once by
            // recursing with null; the recursion stops there because null takes the else branch.
            // Otherwise the view gets copies of the controller's folders and deleted folders as
            // new lists.
            if (this.currentFolder != null && this.currentFolder.getFolderType() == 30 && binderController.getDeletedFolders().isEmpty()) {
                deleteBinder(null);
            } else {
                view.showMoveResult(new ArrayList<>(binderController.getFolders().values()),
                        new ArrayList<>(binderController.getDeletedFolders().values()));
            }
        }
    }

    @Override
    public void downloadFiles(List<BinderFile> files) {
        // Only stores the files; the move runs when event 126 supplies the target binder and
        // folder.
        pendingMoveFiles = files;
    }

    @Override
    public Attachment getBinder() {
        return currentFolder;
    }

    @Override
    public List<Element2> subscribeElements4(Page element) {
        // Subscribes to the page's elements and returns what elementsRef holds at the return: the
        // list stored by a listener that has already run, or null.
        MeetingApi meetingApi = new RequestConfig();
        meetingApi.subscribeElements(element, null);
        meetingApi.setElementsListener(new ResultCallback<List<Element2>>() {
            @Override
            public void onSuccess2(List<Element2> meetResourceItemVOs) {
                elementsRef.set(meetResourceItemVOs);
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return elementsRef.get();
    }

    @Override
    public void deleteFiles2(List<BinderFile> files) {
        // Only stores the files; the copy runs when event 125 supplies the target.
        pendingCopyFiles = files;
    }

    /**
     * Copies pendingCopyFiles into folder uf of binder, after ItemUtils.makeUniqueNames has made
     * the names unique. Without a binder or pending files, it only clears the pending list. Either
     * outcome clears the list, hides progress, updates the view and forwards to resultCallback
     * when one is given.
     */
    private void copyFilesToFolder(final UserBinder binder, final Attachment uf, List<String> names,
                                   final ResultCallback<Void> resultCallback) {
        if (binder != null && pendingCopyFiles != null) {
            showProgress();
            ChatService operator = new BinderFileManager();
            // The copy-move feature flag is passed to createGroup as its logging flag.
            boolean toBeLogged = FeatureFlags.getInstance().isEnabled(FeatureFlags2.COPY_MOVE_ENABLED);
            operator.sendRequest(boardLoader.getAccount(), null, null);
            // The chat content provider is registered on this operator before createGroup runs.
            operator.register(ClientDelegate.getCustomChatContentProvider());
            names = ItemUtils.makeUniqueNames(pendingCopyFiles, names);
            operator.createGroup(pendingCopyFiles, binder.getBoardId(), uf, names, toBeLogged, false, null, new ResultCallback<List<BinderFile>>() {
                @Override
                public void onSuccess2(List<BinderFile> binderFiles) {
                    pendingCopyFiles = null;
                    hideProgress();
                    if (view != null) {
                        view.showNotice(binder);
                    }
                    if (resultCallback != null) {
                        resultCallback.onSuccess2(null);
                    }
                }

                @Override
                public void onError3(int errCode, String errMessage) {
                    pendingCopyFiles = null;
                    hideProgress();
                    if (view != null) {
                        view.showNoConnection();
                    }
                    if (resultCallback != null) {
                        resultCallback.onError3(errCode, errMessage);
                    }
                    Log.e(TAG, "Error when copyFiles: errorCode = {}, message = {}", errCode, errMessage);
                }
            });
        } else {
            pendingCopyFiles = null;
        }
    }

    /**
     * Moves pendingMoveFiles into folder uf of copyBinder, with names made unique first. Either
     * outcome clears the pending list and hides progress; success shows copyBinder's message info,
     * and failure hides loading.
     */
    private void moveFilesToFolder(final UserBinder copyBinder, Attachment uf, List<String> names) {
        if (copyBinder != null && pendingMoveFiles != null) {
            if (view != null) {
                view.showAccessDenied();
            }
            showProgress();
            ChatService operator = new BinderFileManager();
            operator.sendRequest(boardLoader.getAccount(), null, null);
            names = ItemUtils.makeUniqueNames(pendingMoveFiles, names);
            operator.moveFiles(pendingMoveFiles, copyBinder, uf, names, new ResultCallback<Void>() {
                @Override
                public void onSuccess2(Void result) {
                    pendingMoveFiles = null;
                    hideProgress();
                    if (view != null) {
                        view.showMessageInfo(copyBinder);
                    }
                }

                @Override
                public void onError3(int errCode, String errMessage) {
                    pendingMoveFiles = null;
                    hideProgress();
                    if (view != null) {
                        view.hideLoading();
                    }
                    Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errCode, errMessage);
                }
            });
        } else {
            pendingMoveFiles = null;
        }
    }

    @Override
    public boolean isSearching() {
        // True unless the tag is present with a value other than 1. Example: tags without the key,
        // or with value 1, give true; value 0 gives false.
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder")
                || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public boolean canLoadMore() {
        // Same rule as isSearching, applied to the Show_Share tag.
        return tags == null || !tags.containsKey("Show_Share")
                || tags.get("Show_Share").equals("1");
    }

    @Override
    public void showConfirm(String itemId, String pinCode, boolean pinned) {
        // pinned true creates a pin and, on success, makes the view editable; pinned false deletes
        // the pin and makes it not editable. Errors are only logged.
        if (pinManager != null) {
            if (pinned) {
                pinManager.createPin(itemId, pinCode, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess2(Void unused) {
                        if (view != null) {
                            view.setEditable(true);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            } else {
                pinManager.deletePin(itemId, pinCode, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess2(Void unused) {
                        if (view != null) {
                            view.setEditable(false);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            }
        }
    }

    @Override
    public boolean isAllSelected() {
        // Returns the delegate flag from the settings, which is false until they arrive.
        return hasBoardOwnerDelegate;
    }

    @Override
    public boolean isRefreshing() {
        // Checks in order. It is false while a local sync is pending. For a binder where
        // hasChannelType holds and the owner is someone else, a service account among the deleted
        // users gives false, and otherwise the first service account among all users decides by
        // being enabled. In every other case isAvailableChannel decides. Example: not the owner,
        // no deleted service account, and a disabled service account gives false.
        if (syncing) {
            return false;
        }
        if (BinderUtil.hasChannelType(binder) && !binder.getOwner().isMyself2()) {
            for (BinderMember memberVO : binder.getDeletedUsers()) {
                if (memberVO.isServiceAccount()) {
                    return false;
                }
            }

            for (BinderMember memberVO : binder.getAllUsers()) {
                if (memberVO.isServiceAccount()) {
                    return !memberVO.isDisabled();
                }
            }
        }

        return BinderUtil.isAvailableChannel(binder);
    }

    @Override
    public void onCurrentFolderDeleted(Attachment ub) {
        Log.d(TAG, "onCurrentFolderDeleted: ");
        // Falls back to the parent of the deleted folder; a null parent takes deleteBinder's
        // generic path.
        deleteBinder(ub.getParent());
    }

    @Override
    public void onBinderFoldersUpdated(List<? extends Attachment> binderFolders) {
        // Each folder and file change callback from the controller only logs and passes the list
        // to one view method; no presenter state changes.
        Log.d(TAG, "onBinderFoldersUpdated: ");
        if (view != null) {
            view.showBinders(binderFolders);
        }
    }

    @Override
    public void onBinderFoldersCreated(List<? extends Attachment> binderFolders) {
        Log.d(TAG, "onBinderFoldersCreated: ");
        if (view != null) {
            view.showBinderList(binderFolders);
        }
    }

    @Override
    public void onBinderFoldersDeleted(List<? extends Attachment> binderFolders) {
        Log.d(TAG, "onBinderFoldersDeleted: ");
        if (view != null) {
            view.showRemovedBinders(binderFolders);
        }
    }

    @Override
    public void dismissDialog() {
        // Moves up one level; with no current folder it does nothing.
        if (currentFolder != null) {
            deleteBinder(currentFolder.getParent());
        }
    }

    @Override
    public void onBinderFilesDeleted(List<? extends BinderFile> binderFiles) {
        Log.d(TAG, "onBinderFilesDeleted: ");
        if (view != null) {
            view.showCopiedFiles(binderFiles);
        }
    }

    @Override
    public void onBinderFilesUpdated(List<? extends BinderFile> binderFiles) {
        Log.d(TAG, "onBinderFilesUpdated: ");
        if (view != null) {
            view.showFilteredFiles(binderFiles);
        }
    }

    @Override
    public void onBinderFilesCreated(List<? extends BinderFile> binderFiles) {
        Log.d(TAG, "onBinderFilesCreated: ");
        if (view != null) {
            view.showSelectedFiles(binderFiles);
        }
    }

    @SuppressWarnings("unchecked")
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Dispatches on the integer event type, and ignores types not listed. Events arrive here
        // only between attachBinder and destroy.
        switch (event.getType()) {
            // share public links by email
            case 112: {
                Bundle bundle = event.getBundle();
                // Type 3 emails links for the current selection and type 2 for
                // pendingEmailLinkFile. Any other type only collects the addresses and calls
                // showAccessDenied.
                int type = bundle.getInt("email_public_link_type");
                List<ContactItem> list = (List<ContactItem>) event.getData();
                List<String> emails = new ArrayList<>();
                if (list != null) {
                    for (ContactItem user : list) {
                        // One address per contact, in list order. A null list yields an empty
                        // address list.
                        emails.add(user.getEmail());
                    }
                }
                if (view != null) {
                    view.showAccessDenied();
                }
                if (type == 3) {
                    // With nothing selected there is nothing to send, and the lists stay as they
                    // are.
                    if (selectedFolders.size() == 0 && selectedFiles.size() == 0
                            && selectedElements.size() == 0) {
                        return;
                    }

                    ChatService operator = new BinderFileManager();
                    // This operator is pointed at the binder itself instead of the loader's
                    // account.
                    operator.sendRequest(binder, null, null);
                    operator.importContacts(selectedFolders, selectedFiles,
                            selectedElements, emails, null, new ResultCallback<Void>() {

                                @Override
                                public void onSuccess2(Void unused) {
                                    Log.d(TAG,
                                            "emailPublicViewUrl onCompleted");
                                    // The selection is emptied after either outcome, so the next
                                    // send starts fresh.
                                    selectedFiles.clear();
                                    selectedFolders.clear();
                                    selectedElements.clear();
                                }

                                @Override
                                public void onError3(int errorCode, String message) {
                                    selectedFiles.clear();
                                    selectedFolders.clear();
                                    selectedElements.clear();
                                    Log.e(TAG,
                                            "emailPublicViewUrl errorCode = {}, message = {}",
                                            errorCode, message);
                                }
                            });

                } else if (type == 2) {

                    // Without a link bound by requestPublicViewUrl, nothing is sent; the field is
                    // cleared after either outcome.
                    if (pendingEmailLinkFile != null) {
                        boardLoader.updateEvent(pendingEmailLinkFile, emails, null, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess2(Void aVoid) {
                                Log.d(TAG, "emailPublicViewUrl onCompleted");
                                pendingEmailLinkFile = null;
                            }

                            @Override
                            public void onError3(int errorCode, String message) {
                                Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                pendingEmailLinkFile = null;
                            }
                        });
                    }

                }
                break;
            }
            case 120: {
                Bundle bundle = event.getBundle();
                if (bundle != null) {
                    String from = bundle.getString("REQUEST_FROM");
                    // Only requests tagged FILES show loading in this list.
                    if ("FILES".equals(from)) {
                        if (view != null) {
                            view.showLoading();
                        }
                    }
                }
                break;
            }
            // move files into another folder
            case 126: {
                Bundle bundle = event.getBundle();
                int moudle = bundle.getInt("action_module");
                // Only module 5 moves files; other modules are ignored. A missing folder value
                // becomes a null target folder.
                if (moudle == 5) {
                    BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(bundle.getParcelable("BinderFolderVO"));
                    Attachment folder = null;
                    if (folderVO != null) {
                        folder = folderVO.toBinderFolder();
                    }
                    ArrayList<String> names = bundle.getStringArrayList("arg_file_list");
                    // The target binder travels as the event's data.
                    UserBinder copyBinder = (UserBinder) event.getData();
                    moveFilesToFolder(copyBinder, folder, names);
                }

                break;
            }

            // copy files into another folder, loading the target binder first when it differs
            case 125: {
                BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
                Attachment folder = null;
                if (folderVO != null) {
                    folder = folderVO.toBinderFolder();
                }

                final UserBinder copyBinder = (UserBinder) event.getData();

                final Item src = boardLoader.getAccount();
                final Room dest = new Room(copyBinder.getBoardId());
                final Attachment targetFolder = folder;
                // The loader's account is compared by equals with a Room built from the target
                // board id. A null account or a match copies straight away through this
                // presenter's loader.
                if (src == null || src.equals(dest)) {
                    Log.d(TAG, "onSubscribeEvent: same binder, ignore to load it.");
                    List<String> names = event.getBundle().getStringArrayList("arg_file_list");
                    copyFilesToFolder(copyBinder, targetFolder, names, null);
                } else {
                    Log.d(TAG, "onSubscribeEvent: different binder, loading target binder...");

                    // A different binder gets its own temporary loader. Status or warning
                    // callbacks cancel the copy and show no connection; a state change hands off
                    // to copyToTargetFolder, which disconnects this loader when the copy ends.
                    final RemoteApi loader = new BinderInteractor(dest);
                    loader.addListener(new RemoteApi.NullSyncListener() {
                        @Override
                        public void onStatus(int statusCode, String binderId) {
                            pendingCopyFiles = null;
                            hideProgress();
                            if (view != null) {
                                view.showNoConnection();
                            }
                        }

                        @Override
                        public void onWarningCode(int statusCode, String text) {
                            pendingCopyFiles = null;
                            hideProgress();
                            if (view != null) {
                                view.showNoConnection();
                            }
                        }

                        @Override
                        public void onStateChanged(boolean loaded) {
                            copyToTargetFolder(event, targetFolder, copyBinder, loader);
                        }
                    });

                    // Starts loading the target's item details, with the listener already in
                    // place.
                    loader.fetchItemDetails(copyBinder, null);
                }
                break;
            }
        }
    }

    private void copyToTargetFolder(
            final BusEvent event,
            final Attachment folder,
            final UserBinder copyBinder,
            final RemoteApi loader) {
        Log.d(TAG, "copyToTargetFolder: ");
        // Points a new operator at the target room with sendWithOptions, fetches the children of
        // the target folder, then runs copyFilesToFolder. Its callback closes the operator and
        // disconnects the temporary loader on both success and error. If fetching the children
        // fails, the pending copy is cleared and the view shows no connection.
        final ChatService operator = new BinderFileManager();
        final ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess2(Void unused) {
                Log.d(TAG, "copyToTargetFolder: unload target board.");
                operator.close();
                loader.disconnect();
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "copyToTargetFolder: unload target board.");
                operator.close();
                loader.disconnect();
            }
        };

        operator.sendWithOptions(new Room(copyBinder.getBoardId()), false, null, null);
        operator.fetchChildren(folder, new ResultCallback<List<Attachment>>() {
            @Override
            public void onSuccess2(List<Attachment> list) {
                Log.d(TAG, "subscribeSubFolders: binderFolder={}", folder);

                // The file names come from the event's bundle, read only once the target folder's
                // children have been fetched.
                List<String> names = event.getBundle().getStringArrayList("arg_file_list");
                copyFilesToFolder(copyBinder, folder, names, callback);
            }

            @Override
            public void onError3(int errCode, String errMessage) {
                Log.d(TAG, "subscribeSubFolders: errorCode={}, message={}", errCode, errMessage);

                pendingCopyFiles = null;
                hideProgress();
                if (view != null) {
                    view.showNoConnection();
                }
            }
        });


    }

    @Override
    public void renameBinder(Attachment ub, String name) {
        // Renames the folder through setTitle; success needs no action here and errors are only
        // logged.
        ChatService operator = new BinderFileManager();
        operator.sendRequest(boardLoader.getAccount(), null, null);
        operator.setTitle(ub, name, new ResultCallback<Void>() {
            @Override
            public void onSuccess2(Void unused) {

            }

            @Override
            public void onError3(int errCode, String errMessage) {
                Log.e(TAG, "renameFolder(), errorCode={}, message={}", errCode, errMessage);
            }
        });
    }

    @Override
    public void onTeamsAdded(List<KeyValue> teams) {
        // Each team change runs the check again over the list that came with it.
        checkSocialSuspended(teams);
    }

    @Override
    public void onTeamsChanged(List<KeyValue> teams) {
        checkSocialSuspended(teams);
    }

    @Override
    public void onTeamsRemoved(List<KeyValue> teams) {
        checkSocialSuspended(teams);
    }

    private void checkSocialSuspended(List<KeyValue> teams) {
        // Looks for the first entry with the suspension key, sets socialSuspended from its value
        // and calls showRetry. A list without the key, or a null list, leaves the flag and the
        // view as they are.
        if (teams != null) {
            for (KeyValue kv : teams) {
                if (kv.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(kv.getValue());
                    if (view != null) {
                        view.showRetry();
                    }
                    break;
                }
            }
        }
    }

    /** Deletes one file. */
    @Override
    public void removeFile(BinderFile file) {
        // Wraps the file in a one-element list, so showFiles's first-element check applies to it.
        showFiles(Collections.singletonList(file));
    }

    /** Loads the binder again after the connection was lost. */
    @Override
    public void showNoConnection() {
        // Skipped after destroy, when boardLoader is null.
        if (boardLoader != null) {
            boardLoader.fetchDetails(binderId, null);
        }
    }

    @Override
    public void showEmptyState() {
        // Re-applies the current folder through deleteBinder, so the view and controller are
        // redrawn for it.
        deleteBinder(currentFolder);
    }
}

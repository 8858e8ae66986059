/*
 * Drives a screen that shows one flow of a binder, such as a to-do, transaction or signature file,
 * and keeps its view in step with the server. initialize (or initBinder) creates the binder
 * interactor, plus file, chat and import interactors when a flow is given. onViewCreate, or the
 * first attachView, rebuilds those interactors for the binder and starts loadBinder.
 * onBinderLoadSuccess then loads members and tags, resolves the flow (directly or through
 * fetchFlow), subscribes to its activities and, for workflow binders, to steps. Every file
 * creation path picks a unique name, imports with a random request id and reports new files
 * through onFilesAdded. cleanup releases every interactor and unregisters from EventBus.
 */
package app.action;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.binder.ui.chat.ExternalFileCallback;
import com.belrazo.binder.ui.util.FileLimitChecker;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.AppGlobals;
import com.belrazo.binder.ui.chat.ChatController;
import config.Features;
import app.user.ControllerRegistry;
import core.AppScope;
import core.ResponseCallback;
import app.meet.ResultCallback;
import data.ExternalFileRequest;
import data.InviteRequest;
import data.LocalFileInfo;
import event.ActionEvent;
import event.BusEvent;
import external.ExternalFileHandler;
import app.config.FeatureConfig;
import fileutil.FileNames;
import com.belrazo.meetsdk.ApiCallback;
import app.meet.BinderInteractor;
import app.meet.BinderInteractorImpl;
import interactor.ChatInteractor;
import interactor.ChatInteractorImpl;
import interactor.DesktopImportInteractor;
import interactor.DesktopImportInteractorImpl;
import interactor.FileImportInteractor;
import interactor.FileImportInteractorImpl;
import interactor.FileInteractor;
import interactor.FileInteractorImpl;
import interactor.FlowInteractor;
import interactor.FlowInteractorImpl;
import interactor.StepActivitiesListener;
import interactor.StepActivityInteractor;
import interactor.StepActivityInteractorImpl;
import interactor.UploadCallback;
import interactor.UserSession;
import interactor.WorkflowInteractor;
import interactor.WorkflowInteractorImpl;
import interactor.WorkflowStepsListener;
import media.MediaInfo;
import com.belrazo.binder.model.entity.BaseObject;
import model.BinderComment;
import app.model.Annotation;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.BinderFlow;
import model.BinderFolder;
import app.model.BinderMember;
import app.model.BinderObject;
import model.BinderPage;
import model.BinderTag;
import app.model.BinderTodo;
import app.model.BinderTransaction;
import model.DesktopDevice;
import model.DesktopFolder;
import model.FeedActivity;
import app.model.Feed;
import app.model.Flow;
import app.model.FlowStep;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.SignatureFile;
import app.model.WorkflowStep;
import mvp.BasePresenter;
import app.notification.NotificationHelper;
import pin.PinInteractor;
import response.ImportResponse;
import app.protocol.ResponseData;
import sdk.ExternalFileInfo;
import sdk.SdkCallbacks;
import text.TextReplacements;
import util.BinderPermissions;
import app.util.FeedUtils;
import util.FileConverter;
import util.FileNameUtils;
import util.FileRestrictions;
import util.UriFileUtils;
import app.util.UrlPreview;

/**
 * T is the view this presenter drives and K is the kind of object the flow is attached to. The
 * presenter passes itself as the callback to its own flow, binder and chat interactors, so the
 * overrides below are how those interactors report back.
 */
public abstract class FlowPresenter<T extends FlowView, K extends BaseObject> extends BasePresenter<T, BinderFlow>
        implements FlowInteractor.OnFlowCallback, BinderInteractor.Callback, ChatInteractor.Callback,
        FlowInteractor.OnActivityCallback {

    /**
     * Tag used by this class's own Log calls; the callbacks from createCallback and
     * newLoggingCallback log under the tag their caller passes.
     */
    static final String TAG = "h";

    /**
     * Used to list a folder's existing files for unique naming and to fetch signature files. It is
     * created by initialize when a flow is given and replaced by onViewCreate, and it must be set
     * before resolveFileName, resolveFileNames, uploadFiles, uploadUriFiles or fetchFlow run.
     */
    private FileInteractor fileInteractor;
    protected ChatInteractor chatInteractor;
    /**
     * The feed a voice comment replies to. setReplyFeed sets it; sendVoiceComment, clearReplyFeed,
     * onClose and cleanup reset it to null.
     */
    protected FeedActivity replyFeed;
    /**
     * Becomes true only after flowInteractor.load succeeds and false when it fails. While it is
     * false, every onBinderUpToDate tries initFlowInteractor again.
     */
    private boolean isFlowValid;
    /**
     * Read from the binder settings in onBinderUpToDate; it stays false until those settings
     * arrive with the key present.
     */
    private boolean boardOwnerDelegateEnabled;
    /**
     * Binder tags from the settings. While this is null, isShareAllowed, isCopyMoveAllowed and
     * isAddFileAllowed all return true and isMentionDisabled returns false.
     */
    private Map<String, String> binderTags;
    /**
     * markAsRead marks feeds read only while this is true; setVisible and onResume set it.
     */
    protected boolean isVisible;
    private ChatController chatController;
    private PinInteractor pinInteractor;
    protected WorkflowInteractor workflowInteractor;
    private StepActivityInteractor stepActivityInteractor;
    /**
     * The flow object handed to the flow interactor. onBinderLoadSuccess makes a new one on each
     * load and copies only the id and object id into it, so its base object comes from the flow
     * load. setBinderFlow can replace it outright.
     */
    protected BinderFlow currentFlow;
    /**
     * The object the flow is attached to. After the flow loads it is replaced by the flow's own
     * base object, and for a mocked object by the base object of its workflow step.
     */
    public K baseObject;
    public BinderObject binderObject;
    protected BinderInteractor binderInteractor;
    protected FlowInteractor flowInteractor;
    /**
     * The flow being shown. initialize or setBinderFlow supply it; otherwise fetchFlow looks it up
     * from the base object.
     */
    protected BinderFlow flow;
    protected FileImportInteractor fileImportInteractor;
    /**
     * A binder id set through setBinderId. Where it is non-empty, onViewCreate and markAsRead use
     * it before any id taken from the flow or base object.
     */
    private String binderId = null;
    /**
     * Preview mode blocks marking feeds read and turns canAddFile and canPost off.
     */
    protected boolean isPreviewMode = false;
    /** The flow the screen was opened from (initBinder), or null. */
    protected Flow flowTemplate;
    // files created by uri imports, keyed by request id, added once their descriptor is completed
    protected Map<String, BinderFile> pendingFiles = new HashMap<>();
    /**
     * Replaced wholesale by each loadMembers. It is returned by getMembers and passed to the view
     * with every sent message.
     */
    protected List<BinderMember> members = new ArrayList<>();
    /**
     * Filled lazily by getFlowStep and never reset, so later changes of baseObject do not change
     * the step found here.
     */
    private FlowStep flowStep = null;

    /**
     * Pushes the current write permission to the view. Only the binder's permissions count here;
     * readOnly and preview mode are applied separately in canAddFile and canPost.
     */
    private void updateCanWrite() {
        boolean canWrite = BinderPermissions.canWrite(binderObject);
        if (view != null) {
            view.onCanWriteChanged(canWrite);
        }
    }

    /**
     * For an internal user the external members are fetched too and appended before anything is
     * published. If either request fails, members and the view keep their previous list.
     */
    private void loadMembers() {
        if (binderInteractor != null) {
            binderInteractor.getMembers(false, new ApiCallback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> result) {
                    if (UserSession.getInstance().getCurrentUser().isInternalUser()) {
                        binderInteractor.getExternalMembers(new ApiCallback<List<BinderMember>>() {
                            @Override
                            public void onCompleted(List<BinderMember> list) {
                                // Appends to the list the first request returned, so members ends
                                // up holding both the binder members and the external members.
                                result.addAll(list);
                                members = result;
                                if (view != null) {
                                    view.setMembers(result);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {}
                        });
                    } else {
                        members = result;
                        if (view != null) {
                            view.setMembers(result);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {}
            });
        }
    }

    /**
     * Runs when a binder loads with no flow known. It finds the base object by id among the
     * binder's to-dos or signature files, asks for that object's flow, copies the flow's id and
     * object id into currentFlow and then calls initFlowInteractor. Any other kind of base object,
     * no match or any failed request only hides the progress.
     */
    private void fetchFlow() {
        if (baseObject instanceof BinderTodo) {
            binderInteractor.getTodos(new ApiCallback<List<BinderTodo>>() {
                @Override
                public void onCompleted(List<BinderTodo> list) {
                    BinderTodo found = null;
                    for (BinderTodo todo : list) {
                        if (TextUtils.equals(todo.getId(), baseObject.getId())) {
                            found = todo;
                            break;
                        }
                    }
                    if (found != null) {
                        binderInteractor.getFlow(found, new ApiCallback<BinderFlow>() {
                            @Override
                            public void onCompleted(BinderFlow result) {
                                flow = result;
                                // currentFlow is never null here, because onBinderLoadSuccess
                                // creates it before it calls fetchFlow.
                                currentFlow.setId(result.getId());
                                currentFlow.setObjectId(result.getObjectId());
                                initFlowInteractor();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                hideProgress();
                            }
                        });
                    } else {
                        hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                }
            });
        } else if (baseObject instanceof SignatureFile) {
            fileInteractor.retrieveSignatureFiles(new ApiCallback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> list) {
                    SignatureFile found = null;
                    for (SignatureFile signatureFile : list) {
                        if (TextUtils.equals(signatureFile.getId(), baseObject.getId())) {
                            found = signatureFile;
                            break;
                        }
                    }
                    if (found != null) {
                        binderInteractor.getFlow(found, new ApiCallback<BinderFlow>() {
                            @Override
                            public void onCompleted(BinderFlow result) {
                                flow = result;
                                currentFlow.setId(result.getId());
                                currentFlow.setObjectId(result.getObjectId());
                                initFlowInteractor();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "fetchFlow errorCode ={} message={}", errorCode, message);
                                hideProgress();
                            }
                        });
                    } else {
                        hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveSignatureFiles errorCode ={} message={}", errorCode, message);
                    hideProgress();
                }
            });
        } else {
            hideProgress();
        }
    }

    /**
     * Only to-dos, transactions and signature files carry a step; any other base object gives
     * null. Because a found step is cached, the first one resolved is used for the life of the
     * presenter.
     */
    private FlowStep getFlowStep() {
        if (flowStep == null) {
            if (baseObject instanceof BinderTodo) {
                flowStep = ((BinderTodo) baseObject).getFlowStep();
            } else if (baseObject instanceof BinderTransaction) {
                flowStep = ((BinderTransaction) baseObject).getFlowStep();
            } else if (baseObject instanceof SignatureFile) {
                flowStep = ((SignatureFile) baseObject).getFlowStep();
            }
        }
        return flowStep;
    }

    /**
     * Does nothing until a flow is known. Any previous interactor is cleaned up first, so only one
     * interactor reports to this presenter. The new one comes from the overridable factory and
     * gets this presenter as both of its callbacks. It is loaded, and only after a successful load
     * are the activities fetched.
     */
    private void initFlowInteractor() {
        if (flow == null) {
            return;
        }
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
        flowInteractor = createFlowInteractor();
        flowInteractor.init(currentFlow, this, this);
        flowInteractor.load(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "initFlowInteractor: success");
                isFlowValid = true;
                // This cast is unchecked, because of erasure, so nothing checks here that the
                // flow's base object really is a K.
                baseObject = (K) currentFlow.getBaseObject();
                // With no view attached the progress is not hidden and onFlowLoaded is skipped,
                // although the flow is still marked valid.
                if (view != null) {
                    hideProgress();
                    view.onFlowLoaded(currentFlow);
                }
                // An error here is ignored, which leaves the view's activity list as it was.
                flowInteractor.fetchActivities(new ApiCallback<List<FeedActivity>>() {
                    @Override
                    public void onCompleted(List<FeedActivity> list) {
                        if (view != null) {
                            view.setActivities(list);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {}
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "initFlowInteractor: errorCode={}, message={}", errorCode, message);
                hideProgress();
                isFlowValid = false;
            }
        });
    }

    /**
     * Adapts a request from the chat interactor to the SDK's external file handler. The request
     * data is wrapped as ExternalFileInfo and the result callback in ExternalFileCallback, and
     * null is passed as the handler's first argument. Being static, it needs no presenter
     * instance.
     */
    private static void handleExternalFile(ExternalFileHandler handler, ExternalFileRequest request,
                                           ResultCallback callback) {
        handler.handle(null, new ExternalFileInfo(request.getData()), new ExternalFileCallback(callback));
    }

    /**
     * Posts ActionEvent 197 on the default EventBus; onActivitiesDeleted calls it.
     */
    private void postFlowRemovedEvent() {
        ActionEvent event = new ActionEvent(197);
        EventBus.getDefault().post(event);
    }

    /**
     * Members are always reloaded. The view closes if the current user is among the removed
     * members, and the loop stops at the first such member so close runs at most once.
     */
    @Override
    public void onMembersDeleted(List<BinderMember> list) {
        loadMembers();
        for (BinderMember member : list) {
            if (member.isMyself()) {
                if (view != null) {
                    view.close();
                }
                break;
            }
        }
    }

    /**
     * Runs the text through the replacement table and sends the edit together with the original
     * text. After a successful save, a link preview whose JSON has neither a title nor an image is
     * fetched and stored on the feed. Nothing happens without a chat interactor.
     */
    public void updateComment(FeedActivity feed, String text, String urlPreviewJson, List<String> mentions) {
        if (chatInteractor != null) {
            String content = text;
            // replace text patterns before sending; keep the original text when anything changed
            for (Map.Entry<String, String> entry : TextReplacements.getReplacements().entrySet()) {
                // replaceAll reads each key as a regular expression and each value as a
                // replacement pattern, where $ and backslash are special. Each pair works on the
                // output of the one before, so the order of the map's entries can change the
                // result.
                content = content.replaceAll(entry.getKey(), entry.getValue());
            }
            // An unchanged text sends "" as the original; for example, text "ok" that matches no
            // key sends content "ok" and original "". sendTextMessage sends null in the same case.
            String original = content.equals(text) ? "" : text;
            chatInteractor.updateComment(feed, content, original, mentions, true, urlPreviewJson, null, null,
                    new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (!TextUtils.isEmpty(urlPreviewJson)) {
                        try {
                            UrlPreview.LinkPreview preview = new Gson().fromJson(urlPreviewJson,
                                    UrlPreview.LinkPreview.class);
                            // Only a bare preview, with a URL but neither a title nor an image, is
                            // fetched again; a preview with either field is kept as sent.
                            if (preview != null && TextUtils.isEmpty(preview.getTitle())
                                    && TextUtils.isEmpty(preview.getImage())) {
                                UrlPreview.fetchPreview(preview.getUrl(), new UrlPreview.PreviewCallback() {
                                    @Override
                                    public void onSuccess(UrlPreview.LinkPreview fetched) {
                                        try {
                                            chatInteractor.updateUrlPreview(feed, new Gson().toJson(fetched), null,
                                                    null);
                                        } catch (Exception e) {
                                            Log.e(TAG, "parse url preview error");
                                        }
                                    }

                                    @Override
                                    public void onError() {}
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Each sync marks feeds read, then asks for the binder settings. The retry of the flow load
     * below starts at once and does not wait for the settings to arrive.
     */
    @Override
    public void onBinderUpToDate() {
        markAsRead();
        binderInteractor.getBinderSettings(new ApiCallback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> map) {
                if (map.containsKey("has_board_owner_delegate")) {
                    // The stored value must be a non-null Boolean, because unboxing null throws.
                    boardOwnerDelegateEnabled = (Boolean) map.get("has_board_owner_delegate");
                }
                if (map.containsKey("tags")) {
                    // Unchecked cast: the tags are taken as a map of strings without being
                    // checked.
                    binderTags = (Map<String, String>) map.get("tags");
                }
                // The view is told on every successful settings load, so it can read the new tags
                // and delegate flag.
                if (view != null) {
                    view.onBinderSettingsLoaded();
                }
            }

            @Override
            public void onError(int errorCode, String message) {}
        });
        Log.i(TAG, "onBinderUpToDate: mIsFlowValid={}", isFlowValid);
        if (!isFlowValid) {
            initFlowInteractor();
        }
    }

    /**
     * The batch is checked as a whole. One disallowed extension shows error 2050 and uploads
     * nothing, a batch over the size limit returns without a message, and a large batch only shows
     * a warning before going on. An empty path is skipped, and a file without a name is named with
     * a random UUID. A null or empty list only logs.
     */
    public void uploadFiles(BinderFolder folder, List<String> paths, boolean convert) {
        if (paths != null && !paths.isEmpty()) {
            List<LocalFileInfo> fileInfos = new ArrayList<>(paths.size());
            List<String> extensions = new ArrayList<>();
            for (String path : paths) {
                if (!TextUtils.isEmpty(path)) {
                    LocalFileInfo fileInfo = LocalFileInfo.fromPath(path);
                    if (fileInfo != null && TextUtils.isEmpty(fileInfo.getName())) {
                        fileInfo.setName(UUID.randomUUID().toString());
                    }
                    if (fileInfo != null) {
                        extensions.add(FileNames.getExtension(fileInfo.getName()));
                        fileInfos.add(fileInfo);
                    }
                }
            }
            if (!FileRestrictions.areExtensionsAllowed(extensions)) {
                if (view != null) {
                    view.showError(2050, null);
                }
                return;
            }
            if (FileRestrictions.isOverSizeLimit(fileInfos)) {
                return;
            }
            if (FileLimitChecker.shouldWarnFiles(fileInfos)) {
                if (view != null) {
                    view.showLargeFileWarning();
                }
            }
            // Each name is made unique only against the files already listed, not against other
            // names in this batch, so two inputs with the same name get the same result.
            fileInteractor.subscribeSubFiles(null, new ApiCallback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> files) {
                    for (LocalFileInfo fileInfo : fileInfos) {
                        String name = FileNameUtils.getUniqueName(fileInfo.getName(), files);
                        uploadResourceFile(folder, fileInfo, name, convert);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {}
            });
            return;
        }
        Log.e(TAG, "uploadFile path is null");
    }

    /**
     * Works like uploadFiles but reads the file details from content URIs through the app context.
     * The list itself must not be null, while null URIs in it are skipped.
     */
    public void uploadUriFiles(BinderFolder folder, List<Uri> uris, boolean convert) {
        List<LocalFileInfo> fileInfos = new ArrayList<>(uris.size());
        List<String> extensions = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri != null) {
                LocalFileInfo fileInfo = UriFileUtils.getFileInfo(AppGlobals.getContext(), uri);
                if (fileInfo != null && TextUtils.isEmpty(fileInfo.getName())) {
                    fileInfo.setName(UUID.randomUUID().toString());
                }
                if (fileInfo != null) {
                    fileInfos.add(fileInfo);
                    extensions.add(fileInfo.getExtension());
                }
            }
        }
        if (!FileRestrictions.areExtensionsAllowed(extensions)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }
        if (FileRestrictions.isOverSizeLimit(fileInfos)) {
            return;
        }
        if (FileLimitChecker.shouldWarnFiles(fileInfos)) {
            if (view != null) {
                view.showLargeFileWarning();
            }
        }
        fileInteractor.subscribeSubFiles(null, new ApiCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                for (LocalFileInfo fileInfo : fileInfos) {
                    String name = FileNameUtils.getUniqueName(fileInfo.getName(), files);
                    uploadResourceFile(folder, fileInfo, name, convert);
                }
            }

            @Override
            public void onError(int errorCode, String message) {}
        });
    }

    @Override
    public void onBinderUpdated() {
        if (view != null) {
            view.onBinderUpdated();
        }
    }

    /**
     * A URI is imported in preference to a local path, and a file with neither is not imported.
     * With no import interactor nothing happens. The callback reports a file once its descriptor
     * is complete, tells the view when the upload ends either way, and converts the file when
     * convert is true.
     */
    public void uploadResourceFile(BinderFolder folder, LocalFileInfo fileInfo, String name, boolean convert) {
        if (fileInfo == null) {
            Log.e(TAG, "uploadResourceFile fileInfo is null");
            return;
        }
        if (fileImportInteractor != null) {
            UploadCallback<BinderFile> callback = new UploadCallback<BinderFile>() {
                @Override
                public void onFileDescriptorCompleted(String requestId) {
                    Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", requestId);
                    BinderFile file = pendingFiles.get(requestId);
                    if (file != null) {
                        onFilesAdded(Arrays.asList(file), null);
                        pendingFiles.remove(requestId);
                    }
                }

                @Override
                public void onCompleted(BinderFile file) {
                    Log.i(TAG, "uploadResourceFile onCompleted");
                    if (view != null) {
                        view.onUploadFinished();
                    }
                    if (convert) {
                        convertUploadedFile(fileInfo.getName(), file);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "uploadResourceFile onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.onUploadFinished();
                    }
                    if (view != null) {
                        view.showError(errorCode, message);
                    }
                }
            };
            // One random request id ties the import, waitForResponse and the pendingFiles entry
            // together.
            String requestId = UUID.randomUUID().toString();
            if (fileInfo.getUri() != null) {
                ImportResponse response = fileImportInteractor.importUriFile(requestId, null, fileInfo.getUri(), name,
                        true, null, callback);
                // An async response arrives later through waitForResponse and a sync one is
                // handled at once; both go to the URI handler, which parks the file in
                // pendingFiles.
                if (response.isAsync()) {
                    fileImportInteractor.waitForResponse(requestId, new ResponseCallback(result -> {
                        handleCreateFileResponseForUriFile(result);
                        return null;
                    }));
                } else {
                    handleCreateFileResponseForUriFile(response);
                }
            } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
                ImportResponse response = fileImportInteractor.importLocalFile(requestId, null, fileInfo.getPath(),
                        name, true, null, callback);
                if (response.isAsync()) {
                    fileImportInteractor.waitForResponse(requestId, new ResponseCallback(result -> {
                        handleCreateFileResponse(result);
                        return null;
                    }));
                } else {
                    handleCreateFileResponse(response);
                }
            }
        }
    }

    /**
     * Feeds are marked read only while the screen is visible and not previewing; the argument says
     * whether any feeds are unread. Notifications are then cleared for the first id found, in
     * order: binderId, the binder object's binder id, and the base object's parent binder id. With
     * no id found, nothing is cleared.
     */
    public void markAsRead() {
        String id = null;
        if (binderObject != null && isVisible && !isPreviewMode) {
            binderObject.getUserBinder().markFeedsRead(binderObject.getUserBinder().getUnreadFeedsCount() > 0L, null);
        }
        if (!TextUtils.isEmpty(binderId)) {
            id = binderId;
        } else if (binderObject != null) {
            id = binderObject.getBinderId();
        } else if (baseObject instanceof BinderEntity) {
            id = ((BinderEntity) baseObject).getParentBinderId();
        }
        if (!TextUtils.isEmpty(id)) {
            NotificationHelper.getInstance().clearNotifications(id);
        }
    }

    /**
     * When the target is this binder (binderObject must not be null), the files are reported as
     * added and nothing is copied. Otherwise unique names are computed against the files this
     * presenter's file interactor lists. Then a new file interactor bound to the target performs
     * the copy, and its result is reported through onFilesAdded.
     */
    public void copyFiles(String targetBinderId, List<BinderFile> files) {
        if (TextUtils.equals(targetBinderId, binderObject.getBinderId())) {
            onFilesAdded(files, null);
            return;
        }
        // If listing the files fails, resolveFileNames still completes with null names, so the
        // copy goes ahead with null as the name list.
        resolveFileNames(null, files, new ApiCallback<List<String>>() {
            private void doCopyFiles(FileInteractor interactor, BinderObject target, List<BinderFile> sourceFiles,
                                     boolean hasListener, List<String> names, BinderInteractor targetInteractor) {
                interactor.init(target, null, null);
                // The folder of the first source file is used for the subscription; an empty list
                // gives null.
                BinderFolder folder = !sourceFiles.isEmpty() ? sourceFiles.get(0).getParentFolder() : null;
                if (hasListener) {
                    interactor.subscribeSubFiles(folder, null);
                }
                interactor.setListener(SdkCallbacks.getFileEventListener());
                // Annotations are copied only when the COPY_FILE_ANNOTATIONS feature is enabled.
                interactor.copyFiles(sourceFiles, binderObject.getBinderId(), null, names,
                        FeatureConfig.getInstance().isEnabled(Features.COPY_FILE_ANNOTATIONS), true, null,
                        new ApiCallback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> list) {
                        // Both interactors are released after the copy, whether it succeeds or
                        // fails, so each copy's temporary interactors do not stay alive.
                        interactor.cleanup();
                        if (hasListener) {
                            targetInteractor.cleanup();
                        }
                        if (list != null) {
                            onFilesAdded(list, null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "copyFiles onError(), errorCode={}, message={}", errorCode, message);
                        interactor.cleanup();
                        if (hasListener) {
                            targetInteractor.cleanup();
                        }
                    }
                });
            }

            @Override
            public void onCompleted(List<String> names) {
                FileInteractor interactor = new FileInteractorImpl();
                BinderObject target = new BinderObject();
                target.setObjectId(targetBinderId);
                BinderInteractor targetInteractor = new BinderInteractorImpl(target);
                boolean hasListener = SdkCallbacks.getFileEventListener() != null;
                Log.d(TAG, "copyBinderFiles: hasListener={}", hasListener);
                Runnable copy = () -> doCopyFiles(interactor, target, files, hasListener, names, targetInteractor);
                // Without a file event listener the target binder is never loaded, and the copy
                // runs at once.
                if (hasListener) {
                    // the target binder has to be loaded before its files can be subscribed
                    targetInteractor.setCallback(new BinderInteractor.CallbackAdapter() {
                        @Override
                        public void onBinderLoadSuccess(boolean fromCache) {
                            copy.run();
                        }

                        @Override
                        public void onBinderLoadError(int errorCode, String message) {
                            Log.w(TAG, "copyBinderFiles: board loaded error!");
                            interactor.cleanup();
                            targetInteractor.cleanup();
                        }

                        @Override
                        public void onBinderLoadFailed(int errorCode, String message) {
                            Log.w(TAG, "copyBinderFiles: board loaded failed!");
                            interactor.cleanup();
                            targetInteractor.cleanup();
                        }
                    });
                    targetInteractor.loadBinder(targetBinderId, null);
                } else {
                    copy.run();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "copyFiles onError(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * A member change can change write permission, so it is pushed before members are reloaded.
     */
    @Override
    public void onMembersUpdated(List<BinderMember> list) {
        updateCanWrite();
        loadMembers();
    }

    /**
     * The activities are passed on and marked read only while a view is attached.
     */
    @Override
    public void onActivitiesUpdated(List<FeedActivity> list) {
        Log.i(TAG, "onActivitiesUpdated");
        if (view != null) {
            view.updateActivities(list);
            markAsRead();
        }
    }

    public void setReplyFeed(String feedId) {
        if (chatInteractor != null) {
            replyFeed = chatInteractor.findFeed(feedId);
        }
    }

    /**
     * The extension is checked first and then the size. The image's name is made unique against
     * existing files, and the created file is reported through handleCreateFileResponse. A
     * rejected extension shows error 2050, while an oversized file, a missing import interactor or
     * an empty path returns without a message.
     */
    public void createImageFile(MediaInfo.ImageInfo info) {
        if (!FileRestrictions.isExtensionAllowed(info.extension)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }
        if (FileRestrictions.isFileOverSizeLimit(info.path)) {
            return;
        }
        if (fileImportInteractor == null) {
            return;
        }
        // shareLocation can only turn attachLocation on; an attachLocation set by the caller is
        // never turned off here.
        if (info.shareLocation) {
            info.attachLocation = true;
        }
        if (!TextUtils.isEmpty(info.path)) {
            resolveFileName(null, new File(info.path).getName(), new ApiCallback<String>() {
                @Override
                public void onCompleted(String name) {
                    // Checked again because cleanup may have run while the file list was being
                    // fetched.
                    if (fileImportInteractor == null) {
                        return;
                    }
                    String requestId = UUID.randomUUID().toString();
                    // The location is sent only when attachLocation is set; otherwise null is
                    // passed.
                    ImportResponse response = fileImportInteractor.createImageFile(requestId, null, info.path, name,
                            info.width, info.height, info.orientation, info.attachLocation ? info.location : null,
                            true, null, new ApiCallback<BinderFile>() {
                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "createImageFile onError(), errorCode={}, message={}", errorCode, message);
                            if (view != null) {
                                view.showError(errorCode, message);
                            }
                        }

                        @Override
                        public void onCompleted(BinderFile file) {
                            Log.i(TAG, "createImageFile onCompleted()");
                        }
                    });
                    if (response.isAsync()) {
                        fileImportInteractor.waitForResponse(requestId, new ResponseCallback(result -> {
                            handleCreateFileResponse(result);
                            return null;
                        }));
                    } else {
                        handleCreateFileResponse(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createImageFile onError(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Each image is checked and created on its own, so a rejected image does not stop the rest. An
     * empty list does nothing.
     */
    public void createImageWithGroup(List<MediaInfo.ImageInfo> list) {
        if (list == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }
        if (list.size() > 0) {
            for (MediaInfo.ImageInfo info : list) {
                createImageFile(info);
            }
        }
    }

    /**
     * The binder has loaded, so its extras, members and tags are requested. A new currentFlow is
     * then started from the known flow, or found through fetchFlow. For a workflow binder the
     * workflow and its steps are subscribed, and a mocked base object also gets its step's
     * activities. The fromCache flag is not used.
     */
    @Override
    public void onBinderLoadSuccess(boolean fromCache) {
        if (binderInteractor != null) {
            binderInteractor.subscribeBinderExtras(null);
            loadMembers();
            binderInteractor.getTags(new ApiCallback<List<BinderTag>>() {
                @Override
                public void onCompleted(List<BinderTag> list) {
                    if (view != null) {
                        view.setTags(list);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {}
            });
        }
        // A new object each load, so nothing from an earlier flow load carries over.
        currentFlow = new BinderFlow();
        if (flow != null) {
            currentFlow.setId(flow.getId());
            currentFlow.setObjectId(flow.getObjectId());
            initFlowInteractor();
        } else {
            fetchFlow();
        }
        if (binderObject != null && binderObject.isWorkflow()) {
            // Workflow updates are only passed on to the view; creation and deletion are ignored
            // here.
            binderInteractor.setWorkflowListener(new BinderInteractor.WorkflowListener() {
                @Override
                public void onWorkflowUpdated() {
                    Log.d(TAG, "onWorkflowUpdated mBaseObject = {}", baseObject);
                    if (view != null) {
                        view.onWorkflowUpdated();
                    }
                }

                @Override
                public void onWorkflowCreated() {}

                @Override
                public void onWorkflowDeleted() {}
            });
            binderInteractor.subscribeWorkflow();
            // A reload replaces the old workflow interactor so its listeners stop firing.
            if (workflowInteractor != null) {
                workflowInteractor.cleanup();
            }
            workflowInteractor = new WorkflowInteractorImpl();
            workflowInteractor.init(binderObject.getWorkflow(), new WorkflowStepsListener() {
                @Override
                public void onStepsUpdated(List<? extends FlowStep> steps) {
                    FlowStep step = getFlowStep();
                    // A mocked base object is swapped for its step's real base object once that
                    // step updates; contains relies on FlowStep equality.
                    if (step != null && steps.contains(step) && isMockedBaseObject()) {
                        baseObject = (K) step.getBaseObject();
                        Log.d(TAG, "onWorkflowStepsUpdated mBaseObject = {}", baseObject);
                        if (view != null) {
                            view.onBaseObjectUpdated(baseObject);
                            updateCanWrite();
                        }
                    }
                }

                @Override
                public void onStepsDeleted(List<? extends FlowStep> steps) {
                    FlowStep step = getFlowStep();
                    // The screen closes when the step it shows is deleted.
                    if (step != null && steps.contains(step)) {
                        if (view != null) {
                            view.close();
                        }
                    }
                }

                @Override
                public void onStepsCreated(List<? extends FlowStep> steps) {}
            }, null);
            workflowInteractor.subscribe(null);
            FlowStep step = getFlowStep();
            // The old step interactor is always released, even when no new one is created below.
            if (stepActivityInteractor != null) {
                stepActivityInteractor.cleanup();
                stepActivityInteractor = null;
            }
            // Only a mocked base object with a known step gets its activities from the step, not
            // from the flow.
            if (isMockedBaseObject() && step != null) {
                Log.i(TAG, "isMockedBaseObject: subscribe step Activities");
                stepActivityInteractor = new StepActivityInteractorImpl();
                // The step's events go to the presenter's own handlers, so step activities reach
                // the view the same way as flow activities.
                stepActivityInteractor.init(step, new StepActivitiesListener() {
                    @Override
                    public void onActivitiesUpdated(List<FeedActivity> list) {
                        FlowPresenter.this.onActivitiesUpdated(list);
                    }

                    @Override
                    public void onActivitiesDeleted(List<FeedActivity> list) {
                        FlowPresenter.this.onActivitiesDeleted(list);
                    }

                    @Override
                    public void onActivitiesCreated(List<FeedActivity> list) {
                        FlowPresenter.this.onActivitiesCreated(list);
                    }
                });
                stepActivityInteractor.fetchActivities(new ApiCallback<List<FeedActivity>>() {
                    @Override
                    public void onCompleted(List<FeedActivity> list) {
                        if (view != null) {
                            view.setActivities(list);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {}
                });
            }
        }
        // The binder is there: subclasses load their base object now (onStateChanged).
        onStateChanged(readOnly);
    }

    /**
     * Unlike the other creators, this one uses the given name as is and does not make it unique.
     * An empty URL or a missing import interactor logs and returns.
     */
    public void createUrlFile(String url, String name) {
        if (fileImportInteractor == null) {
            Log.e(TAG, "createUrlFile mFileImportInteractor is null");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }
        String requestId = UUID.randomUUID().toString();
        ImportResponse response = fileImportInteractor.createUrlFile(requestId, null, url, name, true, null,
                new ApiCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.i(TAG, "createUrlFile onCompleted()");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
            }
        });
        if (response.isAsync()) {
            // The file arrives either in the async reply or in the immediate response; either way
            // handleCreateFileResponse reports it.
            fileImportInteractor.waitForResponse(requestId, new ResponseCallback(result -> {
                handleCreateFileResponse(result);
                return null;
            }));
        } else {
            handleCreateFileResponse(response);
        }
    }

    /**
     * The video needs a URI; without one only a log is written. The extension is checked first,
     * then the size, and large videos get a warning but still upload. The name is made unique, and
     * a file is reported through pendingFiles once its descriptor is complete.
     */
    public void createVideo(MediaInfo.VideoInfo info) {
        if (info != null && info.uri != null) {
            if (!FileRestrictions.isExtensionAllowed(info.getExtension())) {
                if (view != null) {
                    view.showError(2050, null);
                }
                return;
            }
            if (FileRestrictions.isSizeOverLimit(info.getSize())) {
                return;
            }
            // The warning check takes an array of sizes, here one element for this video.
            if (FileLimitChecker.shouldWarnSizes(new long[]{info.getSize()})) {
                if (view != null) {
                    view.showLargeFileWarning();
                }
            }
            resolveFileName(null, info.getName(), new ApiCallback<String>() {
                @Override
                public void onCompleted(String name) {
                    if (fileImportInteractor == null) {
                        return;
                    }
                    UploadCallback<BinderFile> callback = new UploadCallback<BinderFile>() {
                        @Override
                        public void onFileDescriptorCompleted(String requestId) {
                            Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", requestId);
                            BinderFile file = pendingFiles.get(requestId);
                            if (file != null) {
                                onFilesAdded(Arrays.asList(file), null);
                                pendingFiles.remove(requestId);
                            }
                        }

                        @Override
                        public void onCompleted(BinderFile file) {
                            Log.i(TAG, "createVideoFile() onCompleted");
                            if (view != null) {
                                view.onUploadFinished();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                            if (view != null) {
                                view.onUploadFinished();
                                view.showError(errorCode, message);
                            }
                        }
                    };
                    String requestId = UUID.randomUUID().toString();
                    Uri uri = info.uri;
                    if (uri != null) {
                        ImportResponse response = fileImportInteractor.importUriFile(requestId, null, uri, name, true,
                                null, callback);
                        if (response.isAsync()) {
                            fileImportInteractor.waitForResponse(requestId, new ResponseCallback(result -> {
                                handleCreateFileResponseForUriFile(result);
                                return null;
                            }));
                        } else {
                            handleCreateFileResponseForUriFile(response);
                        }
                    } else if (!TextUtils.isEmpty(info.path)) {
                        ImportResponse response = fileImportInteractor.importLocalFile(requestId, null, info.path,
                                name, true, null, callback);
                        if (response.isAsync()) {
                            fileImportInteractor.waitForResponse(requestId, new ResponseCallback(result -> {
                                handleCreateFileResponse(result);
                                return null;
                            }));
                        } else {
                            handleCreateFileResponse(response);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {}
            });
            return;
        }
        Log.e(TAG, "createVideo(), info is null");
    }

    /**
     * Sharing is allowed unless the tag "Show_Share" is present with a value other than "1". For
     * example, {"Show_Share": "0"} gives false, and no tags at all gives true.
     */
    public boolean isShareAllowed() {
        Map<String, String> tags = binderTags;
        return tags == null || !tags.containsKey("Show_Share") || binderTags.get("Show_Share").equals("1");
    }

    /**
     * Only an activity of type 102 created by the current user is deleted; any other activity is
     * ignored without a message.
     */
    public void deleteComment(FeedActivity feed) {
        BinderComment comment = FeedUtils.getComment(feed);
        if (feed.getType() == 102 && feed.isCreatedByMyself()) {
            if (chatInteractor != null) {
                chatInteractor.deleteComment(comment, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.i(TAG, "deleteComment: success");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteComment: errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        }
    }

    /**
     * The removed activities always leave the view. If any of them has type 606, the flow-removed
     * event is posted and the view refreshed, once only because the loop stops there.
     */
    @Override
    public void onActivitiesDeleted(List<FeedActivity> list) {
        Log.i(TAG, "onActivitiesDeleted");
        if (view != null) {
            view.removeActivities(list);
        }
        for (FeedActivity feed : list) {
            if (feed.getType() != 606) {
                continue;
            }
            postFlowRemovedEvent();
            if (view != null) {
                view.refreshFlow();
            }
            break;
        }
    }

    /**
     * Every interactor is released and most are set to null, so later calls find no interactor and
     * skip their work. Any exception from unregister is logged, so pendingFiles is still cleared.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (chatInteractor != null) {
            chatInteractor.cleanup();
            chatInteractor = null;
        }
        if (fileInteractor != null) {
            fileInteractor.cleanup();
            fileInteractor = null;
        }
        replyFeed = null;
        if (fileImportInteractor != null) {
            fileImportInteractor.cleanup();
            fileImportInteractor = null;
        }
        if (pinInteractor != null) {
            pinInteractor.cleanup();
        }
        if (workflowInteractor != null) {
            workflowInteractor.cleanup();
            workflowInteractor = null;
        }
        if (stepActivityInteractor != null) {
            stepActivityInteractor.cleanup();
            stepActivityInteractor = null;
        }
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            Log.e(TAG, "unregister error");
        }
        pendingFiles.clear();
    }

    /**
     * Only a PENDING response carries a new file. Its id comes from "item_id" of the first entry
     * in the "file_id" list, or else from the "file_id" string. For example, {"file_id":
     * [{"item_id": "x"}]} gives id "x". A stub file with that id and the binder's id is reported;
     * binderObject must not be null.
     */
    protected void handleCreateFileResponse(ImportResponse response) {
        if (response == null) {
            return;
        }
        if (response.getStatus() == ImportResponse.Status.PENDING) {
            ResponseData data = response.getData();
            BinderFile file;
            if (data != null) {
                List<ResponseData> list = data.getList("file_id");
                String id;
                if (list != null && !list.isEmpty()) {
                    ResponseData item = list.get(0);
                    if (item != null) {
                        id = item.getString("item_id");
                    } else {
                        id = null;
                    }
                } else {
                    id = data.getString("file_id");
                }
                Log.d(TAG, "handleCreateFileResponse(), id={}", id);
                if (!TextUtils.isEmpty(id)) {
                    file = new BinderFile();
                    file.setId(id);
                    file.setObjectId(binderObject.getBinderId());
                } else {
                    file = null;
                }
            } else {
                file = null;
            }
            if (file != null) {
                onFilesAdded(Arrays.asList(file), null);
            }
        }
    }

    /**
     * Parses the id the same way as handleCreateFileResponse but does not report the file. It is
     * stored under the response's request id, and the upload callback reports it when the file
     * descriptor completes.
     */
    protected void handleCreateFileResponseForUriFile(ImportResponse response) {
        Log.d(TAG, "handleCreateFileResponseForUriFile() response={}", response);
        if (response == null) {
            return;
        }
        if (response.getStatus() == ImportResponse.Status.PENDING) {
            ResponseData data = response.getData();
            BinderFile file = null;
            if (data != null) {
                List<ResponseData> list = data.getList("file_id");
                String id;
                if (list != null && !list.isEmpty()) {
                    ResponseData item = list.get(0);
                    if (item != null) {
                        id = item.getString("item_id");
                    } else {
                        id = null;
                    }
                } else {
                    id = data.getString("file_id");
                }
                Log.d(TAG, "handleCreateFileResponseForUriFile(), id={}", id);
                if (!TextUtils.isEmpty(id)) {
                    file = new BinderFile();
                    file.setId(id);
                    file.setObjectId(binderObject.getBinderId());
                }
            }
            String requestId = response.getRequestId();
            Log.d(TAG, "handleCreateFileResponseForUriFile(), requestId={}", requestId);
            if (file != null) {
                pendingFiles.put(requestId, file);
            }
        }
    }

    /**
     * Imports a desktop folder into this binder. A null device or folder does nothing. Progress is
     * shown at the start and hidden on success, on failure and when there is no binder, and the
     * temporary interactor is released in each of those cases.
     */
    public void importDesktopFiles(DesktopDevice device, DesktopFolder folder) {
        if (device != null && folder != null) {
            if (view != null) {
                view.showProgress();
            }
            BinderMember user = UserSession.getInstance().getCurrentUser();
            DesktopImportInteractor interactor = new DesktopImportInteractorImpl();
            interactor.init(user, null);
            if (binderObject != null) {
                interactor.importFiles(device, folder, binderObject.getUserBinder().getBinderId(),
                        new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.i(TAG, "import desktop files - import files successfully!");
                        if (view != null) {
                            view.hideProgress();
                        }
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "import desktop files failed and error code is " + errorCode
                                + ", error message is " + message);
                        if (view != null) {
                            view.hideProgress();
                        }
                        if (view != null) {
                            view.showError(errorCode, message);
                        }
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }
                });
            } else {
                if (view != null) {
                    view.hideProgress();
                }
                interactor.cleanup();
            }
        }
    }

    /**
     * The binder interactor is always created, but the file, chat and import interactors only when
     * a flow is given. The EventBus registration here must be balanced by cleanup, because
     * greenrobot EventBus throws if the same object registers twice.
     */
    public void initialize(BinderFlow flow) {
        EventBus.getDefault().register(this);
        binderInteractor = createBinderInteractor();
        if (flow == null) {
            return;
        }
        this.flow = flow;
        // The binder object starts with only the flow's object id; the binder itself loads later,
        // in onViewCreate.
        binderObject = new BinderObject();
        binderObject.setObjectId(flow.getObjectId());
        fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.init(binderObject);
        chatInteractor = new ChatInteractorImpl();
        chatInteractor.init(binderObject, this);
        fileInteractor = new FileInteractorImpl();
        fileInteractor.init(binderObject, null, null);
    }

    /**
     * Sends one invitation, with the value as the request's only email. Progress is hidden when
     * the request ends, and a failure also shows the invite-failed message.
     */
    public void inviteMember(String email) {
        InviteRequest request = new InviteRequest();
        request.setEmails(Collections.singletonList(email));
        if (view != null) {
            view.showProgress();
        }
        binderInteractor.inviteMembers(request, 200, null, false, false, true, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showInviteFailed();
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * New activities are added and marked read only while a view is attached.
     */
    @Override
    public void onActivitiesCreated(List<FeedActivity> list) {
        Log.i(TAG, "onActivitiesCreated");
        if (view != null) {
            view.addActivities(list);
            markAsRead();
        }
    }

    /**
     * True when the binder's owner or creator is disabled or deleted; with no binder object,
     * false.
     */
    public boolean hasUnavailableOwner() {
        if (binderObject != null) {
            if (binderObject.getOwner() != null
                    && (binderObject.getOwner().isDisabled() || binderObject.getOwner().isDeleted())) {
                return true;
            }
            if (binderObject.getCreator() != null
                    && (binderObject.getCreator().isDisabled() || binderObject.getCreator().isDeleted())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBinderThumbnailUpdated() {
        if (view != null) {
            view.onBinderThumbnailUpdated();
        }
    }

    /**
     * Becoming visible marks feeds read at once; hiding only clears the flag.
     */
    public void setVisible(boolean visible) {
        isVisible = visible;
        if (visible) {
            markAsRead();
        }
    }

    /**
     * Asks the binder's permissions on each call and does not tell the view. Preview mode and
     * readOnly are added on top in canAddFile and canPost.
     */
    public boolean canWrite() {
        boolean canWrite = BinderPermissions.canWrite(binderObject);
        Log.d(TAG, "canWrite() binderObject={}, return {}", binderObject, canWrite);
        return canWrite;
    }

    @Override
    public void onBinderFlowUpdated() {
        Log.i(TAG, "onBinderFlowUpdated");
        if (view != null) {
            view.onFlowUpdated();
            view.refreshFlow();
        }
    }

    /**
     * The view hears about the new members before the member list is reloaded.
     */
    @Override
    public void onMembersCreated(List<BinderMember> list) {
        if (view != null) {
            view.onMembersCreated(list);
        }
        loadMembers();
    }

    /**
     * Moving or copying to another binder is allowed unless the tag "Allow_CopyMove_AnotherBinder"
     * is present with a value other than "1".
     */
    public boolean isCopyMoveAllowed() {
        Map<String, String> tags = binderTags;
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder")
                || binderTags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    /**
     * The binder id is chosen in order: binderId, then the flow's object id, then a transaction
     * base object's object id. With no id the view is only attached and nothing loads. Otherwise
     * the interactors are rebuilt for that binder, releasing any earlier ones, and the load
     * starts. initialize must have run first, so that binderInteractor exists.
     */
    public void onViewCreate(T view) {
        super.attachView(view);
        this.view = view;
        String id = binderId;
        if (TextUtils.isEmpty(id)) {
            if (flow != null) {
                id = flow.getObjectId();
            }
            if (TextUtils.isEmpty(id)) {
                if (baseObject instanceof BinderTransaction) {
                    id = ((BinderTransaction) baseObject).getObjectId();
                }
            }
        }
        if (!TextUtils.isEmpty(id)) {
            showProgress();
            binderObject = new BinderObject();
            binderObject.setObjectId(id);
            if (fileInteractor != null) {
                fileInteractor.cleanup();
            }
            fileInteractor = new FileInteractorImpl();
            fileInteractor.init(binderObject, null, null);
            // The callback is set before loadBinder, so the load's results reach this presenter.
            binderInteractor.setCallback(this);
            binderInteractor.loadBinder(id, null);
            if (fileImportInteractor != null) {
                fileImportInteractor.cleanup();
            }
            fileImportInteractor = new FileImportInteractorImpl();
            fileImportInteractor.init(binderObject);
            fileImportInteractor.setListener(null, SdkCallbacks.getFileEventListener());
            // A chat controller registered for this binder, if any, receives import events from
            // the file import interactor.
            chatController = (ChatController) ControllerRegistry.getInstance().getController(id, "ChatController");
            if (chatController != null) {
                fileImportInteractor.setImportListener(chatController.getImportListener());
            }
            if (chatInteractor != null) {
                chatInteractor.cleanup();
            }
            chatInteractor = new ChatInteractorImpl();
            chatInteractor.init(binderObject, this);
            chatInteractor.setListener(SdkCallbacks.getFileEventListener());
            ExternalFileHandler handler = SdkCallbacks.getExternalFileHandler();
            // Without an SDK handler the chat interactor's handler is cleared, so an earlier one
            // is not kept.
            if (handler != null) {
                chatInteractor.setExternalFileHandler((request, callback) -> handleExternalFile(handler, request,
                        callback));
            } else {
                chatInteractor.setExternalFileHandler(null);
            }
        }
    }

    /**
     * Called by EventBus for each BusEvent while the presenter is registered; an event of type 222
     * closes the view.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        if (event.getType() == 222) {
            if (view != null) {
                view.close();
            }
        }
    }

    @Override
    public void onFlowTodoUpdated() {
        Log.i(TAG, "onFlowTodoUpdated");
        if (view != null) {
            view.refreshFlow();
        }
    }

    /**
     * The pin interactor is created on first use for this binder, so binderObject must be set by
     * then. The view hears the new pin state only on success; failures are just logged.
     */
    public void updatePin(String id, String sequence, boolean pin) {
        if (pinInteractor == null) {
            pinInteractor = new PinInteractor(AppScope.get(), binderObject.getBinderId());
        }
        PinInteractor interactor = pinInteractor;
        if (interactor != null) {
            if (pin) {
                interactor.createPin(id, sequence, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (view != null) {
                            view.onPinChanged(true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            } else {
                interactor.deletePin(id, sequence, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (view != null) {
                            view.onPinChanged(false);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            }
        }
    }

    /**
     * Without a workflow interactor, which only workflow binders get, nothing happens. Success
     * posts ActionEvent 231 so other screens can react.
     */
    public void removeFlowStep(FlowStep step) {
        if (workflowInteractor != null) {
            workflowInteractor.removeStep(step, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "removeFlowStep onCompleted");
                    EventBus.getDefault().post(new ActionEvent(231));
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "removeFlowStep onError message = " + message);
                }
            });
        }
    }

    /**
     * Posts ActionEvent 194 on the default EventBus.
     */
    public void notifyFlowChanged() {
        ActionEvent event = new ActionEvent(194);
        EventBus.getDefault().post(event);
    }

    /**
     * The view is told at once, without waiting for the server, and receives the mentions and the
     * current member list. replyFeed is not used for text messages.
     */
    public void sendTextMessage(String text, List<String> mentions) {
        if (chatInteractor != null) {
            String content = text;
            // replace text patterns before sending; keep the original text when anything changed
            for (Map.Entry<String, String> entry : TextReplacements.getReplacements().entrySet()) {
                content = content.replaceAll(entry.getKey(), entry.getValue());
            }
            // An unchanged text sends null as the original, where updateComment sends "".
            String original = content.equals(text) ? null : text;
            chatInteractor.sendTextMessage(content, original, mentions, null, baseObject, null, null,
                    new ApiCallback<FeedActivity>() {
                @Override
                public void onCompleted(FeedActivity feed) {
                    Log.i(TAG, "sendTextMessage success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
            if (view != null) {
                view.onMessageSent(mentions, members);
            }
        }
    }

    /**
     * The reply target goes with the voice comment and is cleared right after the send starts,
     * even with no chat interactor. It is cleared again if the send fails.
     */
    public void sendVoiceComment(String path, long duration, String name) {
        if (chatInteractor != null) {
            chatInteractor.sendVoiceComment(replyFeed, path, duration, name, baseObject, null,
                    new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {}

                @Override
                public void onError(int errorCode, String message) {
                    clearReplyFeed();
                }
            });
            if (view != null) {
                view.onMessageSent(null, members);
            }
        }
        clearReplyFeed();
    }

    /**
     * Adding files is allowed unless the tag "Show_Add_File" is present with a value other than
     * "1".
     */
    public boolean isAddFileAllowed() {
        Map<String, String> tags = binderTags;
        return tags == null || !tags.containsKey("Show_Add_File") || binderTags.get("Show_Add_File").equals("1");
    }

    /**
     * Lists the folder's files and completes with a name unique among them. A failed listing
     * completes with null and never calls onError, so callers go on with a null name.
     */
    private void resolveFileName(BinderFolder folder, String name, ApiCallback<String> callback) {
        fileInteractor.subscribeSubFiles(folder, new ApiCallback<List<BinderFile>>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onCompleted(null);
            }

            @Override
            public void onCompleted(List<BinderFile> list) {
                callback.onCompleted(FileNameUtils.getUniqueName(name, list));
            }
        });
    }

    /**
     * Completes with one unique name per file, in the same order. Each name is checked against the
     * folder's files but not against the others, and a failed listing completes with null.
     */
    private void resolveFileNames(BinderFolder folder, List<BinderFile> files, ApiCallback<List<String>> callback) {
        fileInteractor.subscribeSubFiles(folder, new ApiCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> list) {
                List<String> names = new ArrayList<>(files.size());
                for (BinderFile file : files) {
                    names.add(FileNameUtils.getUniqueName(file.getName(), list));
                }
                callback.onCompleted(names);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onCompleted(null);
            }
        });
    }

    /**
     * Does nothing in this class; setDueDate calls it.
     */
    public void updateDueDate(long time) {}

    @Override
    public void onBinderCoverUpdated() {}

    /**
     * Always false here; the readOnly field, not this method, is what canAddFile and canPost use.
     */
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void onFeedsCreated(List<FeedActivity> list) {}

    @Override
    public void onBinderPagesUpdated() {}

    /**
     * Only logs in this class.
     */
    public void completeTodo(boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);
    }

    @Override
    public void onBinderSyncFailed(int errorCode, String message) {}

    /**
     * Every file-creation and copy path reports its new files here; this class always passes null
     * pages and does nothing with them.
     */
    protected void onFilesAdded(List<BinderFile> files, List<Page> pages) {}

    /** The binder of the flow, as its interactor holds it; set in initBinder. */
    protected Room binder;
    /**
     * Set only by onStateChanged; canAddFile and canPost read it.
     */
    protected boolean readOnly;

    /** Opens the flow of a model flow (its binder id and item id). */
    public void initBinder(Flow flow) {
        // A null flow only creates the binder interactor and registers with EventBus. A given flow
        // is turned into a binder flow from its object id and id. The binder is read from the
        // interactor after initialize, because initialize is what creates the interactor.
        initialize(flow == null ? null : new BinderFlow(flow.getObjectId(), flow.getId()));
        binder = binderInteractor.getAccount();
        flowTemplate = flow;
    }

    /** Offers the user a retry, on screens that have one. */
    public void showRetry() {
        // Views that are not feed views ignore the request.
        if (view instanceof FeedView) {
            ((FeedView) view).showRetry();
        }
    }

    /** Read-only binders can't be written, so the view is told again. */
    public void onStateChanged(boolean readOnly) {
        // Only the stored value changes here; updateCanWrite sends the binder's permissions and
        // does not read this field.
        this.readOnly = readOnly;
        updateCanWrite();
    }

    /**
     * Coming back on screen marks feeds read, the same as setVisible(true).
     */
    public void onResume() {
        isVisible = true;
        markAsRead();
    }

    /** A callback that only logs how the request ended. */
    /** Hides the progress once the request is answered; a failure is also shown. */
    protected <R> ResultCallback<R> createCallback(Class<R> type, String tag) {
        // type only fixes R at the call site; for example, createCallback(Void.class, "x") gives a
        // ResultCallback of Void. The error path shows only the message, not the code.
        return new ResultCallback<R>() {
            @Override
            public void onSuccess(R result) {
                Log.d(tag, "request done: {}", result);
                hideProgress();
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.w(tag, "request failed: errorCode={}, message={}", errorCode, message);
                hideProgress();
                showError(message);
            }
        };
    }

    /**
     * Only logs the result; neither path touches the view or the progress. deleteFeed uses it.
     */
    protected <R> ResultCallback<R> newLoggingCallback(Class<R> type, String tag) {
        return new ResultCallback<R>() {
            @Override
            public void onSuccess(R result) {
                Log.d(tag, "request done: {}", result);
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.w(tag, "request failed: errorCode={}, message={}", errorCode, message);
            }
        };
    }

    /**
     * Unlike createImageFile, no extension or size check is made here. The name is made unique,
     * the location name goes with the image details, and the file is reported through
     * handleCreateFileResponse.
     */
    public void createLocationFile(MediaInfo.ImageInfo info, String name) {
        resolveFileName(null, name, new ApiCallback<String>() {
            @Override
            public void onCompleted(String uniqueName) {
                // Checked again because cleanup may have run while the file list was being
                // fetched.
                if (fileImportInteractor == null) {
                    return;
                }
                String requestId = UUID.randomUUID().toString();
                ImportResponse response = fileImportInteractor.createLocationFile(requestId, null, info.path,
                        uniqueName, info.width, info.height, info.orientation, info.locationName, true, null,
                        new ApiCallback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        Log.i(TAG, "createLocationFile onCompleted()");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errorCode, message);
                    }
                });
                if (response.isAsync()) {
                    fileImportInteractor.waitForResponse(requestId, new ResponseCallback(result -> {
                        handleCreateFileResponse(result);
                        return null;
                    }));
                } else {
                    handleCreateFileResponse(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {}
        });
    }

    @Override
    public void onBinderLoadError(int errorCode, String message) {}

    /**
     * The web file is reported straight from its completion callback, not from an ImportResponse,
     * so no request id is used. A null file is not reported.
     */
    public void createWebFile(String content, String name, int width, int height, String thumbnail) {
        resolveFileName(null, name, new ApiCallback<String>() {
            @Override
            public void onCompleted(String uniqueName) {
                FileImportInteractor interactor = fileImportInteractor;
                if (interactor == null) {
                    return;
                }
                interactor.createWebFile(null, content, uniqueName, width, height, thumbnail, true, null, -1,
                        new ApiCallback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        if (file != null) {
                            onFilesAdded(Arrays.asList(file), null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * The view hears about the whiteboard first, even when the file is null; only a non-null file
     * is then reported as added.
     */
    public void createWhiteboardFile(int width, int height, String name) {
        resolveFileName(null, name, new ApiCallback<String>() {
            @Override
            public void onCompleted(String uniqueName) {
                FileImportInteractor interactor = fileImportInteractor;
                if (interactor == null) {
                    return;
                }
                interactor.createWhiteboardFile(null, width, height, uniqueName, true, null,
                        new ApiCallback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        if (view != null) {
                            view.onWhiteboardCreated(file);
                        }
                        if (file != null) {
                            onFilesAdded(Arrays.asList(file), null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createWhiteboardFile onError(), errorCode={}, message={}", errorCode,
                                message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {}
        });
    }

    @Override
    public void onBinderStateChanged(BinderInteractor.BinderState state) {}

    @Override
    public void onFeedsUpdated(List<FeedActivity> list) {}

    @Override
    public void onBinderLoadStarted() {}

    public BinderObject getBinderObject() {
        return binderObject;
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String message) {}

    @Override
    public void onBinderReloaded() {}

    /**
     * True only for a base object that reports itself as mocked; such an object is replaced once
     * its workflow step updates.
     */
    protected boolean isMockedBaseObject() {
        return baseObject != null && baseObject.isMocked();
    }

    public boolean hasBoardOwnerDelegate() {
        return boardOwnerDelegateEnabled;
    }

    /**
     * Called on every initFlowInteractor, so each flow (re)load gets a new interactor from here.
     */
    FlowInteractor createFlowInteractor() {
        return new FlowInteractorImpl();
    }

    /**
     * Called once per initialize.
     */
    protected BinderInteractor createBinderInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * The uploaded file is converted to PDF; the name is not used, and a null file does nothing.
     * uploadResourceFile calls this only when convert is true.
     */
    protected void convertUploadedFile(String name, BinderFile file) {
        if (file == null) {
            return;
        }
        FileConverter.convert(file, "PDF");
    }

    @Override
    public void onFeedsDeleted(List<FeedActivity> list) {}

    /**
     * binderObject's user binder must not be null when a binder object exists.
     */
    public boolean isBinderArchived() {
        return binderObject != null && binderObject.getUserBinder().isArchived();
    }

    public void clearReplyFeed() {
        replyFeed = null;
    }

    @Override
    public void onTypingUpdated() {}

    @Override
    public void onMemberTyping(BinderMember member, long time) {}

    public void setBaseObject(K baseObject) {
        this.baseObject = baseObject;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public void updateReminder(long time) {}

    public void setPreviewMode(boolean previewMode) {
        isPreviewMode = previewMode;
    }

    // The flow details screen's requests (AbsFlowDetailsFragment).

    public void setBinderFlow(BinderFlow flow) {
        // A null flow clears flow but leaves currentFlow as it was.
        this.flow = flow;
        if (flow != null) {
            currentFlow = flow;
        }
    }

    /**
     * Unchecked: the item is stored as K without any check.
     */
    @SuppressWarnings("unchecked")
    public void setItem(Item item) {
        setBaseObject((K) item);
    }

    public List<BinderMember> getMembers() {
        return members;
    }

    /** Files can be added unless previewing, the binder is read-only or its tag forbids it. */
    public boolean canAddFile() {
        return !isPreviewMode && !readOnly && canWrite() && isAddFileAllowed();
    }

    public boolean canPost() {
        return !isPreviewMode && !readOnly && canWrite();
    }

    /**
     * False until there is a binder object with a user binder.
     */
    public boolean isInWorkspace() {
        return binderObject != null && binderObject.getUserBinder() != null
                && binderObject.getUserBinder().isWorkspace();
    }

    /**
     * Forwarding follows the same tag as sharing.
     */
    public boolean canForward() {
        return isShareAllowed();
    }

    /** The base object is locked for changes (a signer is at work on it). */
    public boolean isLocked() {
        return baseObject instanceof Item && ((Item) baseObject).isLocked();
    }

    /** Mentions are off when the binder's tag "Disable_Mention" is "1". */
    public boolean isMentionDisabled() {
        return binderTags != null && "1".equals(binderTags.get("Disable_Mention"));
    }

    /**
     * The user id goes in as the invitation's only email.
     */
    public void addMember(String userId) {
        inviteMember(userId);
    }

    public void sendAudioMessage(String path, long duration, String name) {
        sendVoiceComment(path, duration, name);
    }

    /** A recorded clip at path, sent as a voice comment named after its file. */
    public void createAudioFeed(String path) {
        // Duration is in milliseconds, as Android's METADATA_KEY_DURATION reports it. For example,
        // "12345" gives 12345. A missing or unreadable value, or a source that fails to open,
        // gives 0. The retriever is released in every case, and the clip is sent under its file
        // name.
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            Log.w(TAG, "createAudioFeed: no duration for {}", path);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // already released
            }
        }
        sendVoiceComment(path, duration, new File(path).getName());
    }

    public void editFeed(Feed feed, String text, String urlPreviewJson, List<String> mentions) {
        // The edit is addressed by the feed's object id and id only.
        updateComment(new FeedActivity(feed.getObjectId(), feed.getId()), text, urlPreviewJson, mentions);
    }

    /**
     * Without a binder interactor, as after cleanup, nothing is deleted.
     */
    public void deleteFeed(Feed feed) {
        if (binderInteractor == null) {
            return;
        }
        binderInteractor.deleteFeed(feed, newLoggingCallback(Void.class, "deleteFeed"));
    }

    /** Starts the step of the workflow (status 10) and tells other screens (event 231). */
    public void submitStep(WorkflowStep step) {
        // A null step or a missing workflow interactor does nothing. On success ActionEvent 231 is
        // posted, and a failure is shown on the view.
        if (workflowInteractor == null || step == null) {
            return;
        }
        workflowInteractor.submitStep(step, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                EventBus.getDefault().post(new ActionEvent(231));
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    public void createWebNote(String name, String url, int width, int height, String thumbnail) {
        createWebFile(url, name, width, height, thumbnail);
    }

    public void createWhiteboard(int width, int height, String name) {
        createWhiteboardFile(width, height, name);
    }

    public void createVideoFile(MediaInfo.VideoInfo info) {
        createVideo(info);
    }

    public void createGeoLocation(MediaInfo.ImageInfo info, String title) {
        createLocationFile(info, title);
    }

    public void createImageFiles(List<MediaInfo.ImageInfo> images) {
        createImageWithGroup(images);
    }

    /** A remote desktop capture of a step: its annotation's file is copied into this binder. */
    public void createRemoteDesktopFile(WorkflowStep step, Annotation annotation) {
        if (annotation == null) {
            return;
        }
        BinderFile file = new BinderFile(annotation.getObjectId(), annotation.getId());
        copyFiles(binderId != null ? binderId : (flow != null ? flow.getObjectId() : null),
                Collections.singletonList(file));
    }

    public void copyBinderFiles(String binderId, List<BinderFile> files) {
        copyFiles(binderId, files);
    }

    public void uploadUris(BinderFolder folder, List<Uri> uris, boolean convert) {
        uploadUriFiles(folder, uris, convert);
    }

    public void setDueDate(long time) {
        updateDueDate(time);
    }

    public void setReminder(long time) {
        updateReminder(time);
    }

    /** The screen closes: what was seen is marked read and a pending reply is dropped. */
    public void onClose() {
        markAsRead();
        clearReplyFeed();
    }

    /** Pins (or unpins) an object of the flow by its id; type names its kind ("todo"). */
    public void setPinned(String type, String id, boolean pin) {
        // The type is not used, and the pin is set without a sequence.
        updatePin(id, null, pin);
    }

    /**
     * Makes sure the load in attachView starts at most once for this presenter.
     */
    private boolean loadStarted;

    /**
     * A screen that attaches its view without initializing the presenter first (the flow details
     * screens) starts the load here, once: the binder of the flow or base object is loaded and its
     * interactors are set up (onViewCreate).
     */
    @Override
    public void attachView(T view) {
        // When the load starts here, onViewCreate attaches the view itself, so the method returns
        // instead of attaching twice. Later calls, or a presenter already initialized, go straight
        // to the base attach.
        if (binderInteractor == null && !loadStarted) {
            loadStarted = true;
            initialize(flow);
            onViewCreate(view);
            return;
        }
        super.attachView(view);
    }
}

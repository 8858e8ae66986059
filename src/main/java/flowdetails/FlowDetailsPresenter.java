package flowdetails;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BaseObject;
import com.belrazo.binder.ui.chat.ChatController;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.util.Log;

import java.util.List;

import app.action.FlowPresenter;
import app.action.FlowView;
import app.binder.files.PageFlowViewHolder;
import app.chat.ChatConfig;
import app.core.AppContext;
import app.filelist.FileManager;
import app.meet.BinderFileManager;
import app.meet.ChatService;
import app.meet.ResultCallback;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderFlow;
import app.model.BinderMember;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.util.UserCapUtil;
import model.BinderFolder;
import model.BoardAttachment;
import user.UserManager;

/**
 * The presenter of a details screen over one object of a binder (a page and its file): on top of
 * the flow's feed it watches the binder's files and pages (subscribeBinderFile), keeps the page's
 * comments (initCommentManager), and does the file's own operations (delete, open, info).
 */
public abstract class FlowDetailsPresenter<K extends BaseObject> extends FlowPresenter<FlowView, K>
        implements FileManager {
    private static final String TAG = "FlowDetailsPresenter";

    /**
     * The binder's files and folders (its events reach the on* methods through fileEvents). It
     * hides FlowPresenter's binder interactor under the name the subclass's file calls use.
     */
    protected BinderFileManager binderInteractor;
    /** The binder's members, checked against the users a sent comment mentions. */
    protected List<BinderMember> replyingFeed = members;
    private boolean filesWatched;

    /** Starts watching the binder's files and pages; the events arrive as onFiles* and onPages*. */
    public void subscribeBinderFile() {
        if (binderInteractor != null) {
            binderInteractor.close();
        }
        binderInteractor = new BinderFileManager();
        Room room = new Room();
        room.setObjectId(getBinderObjectId());
        binderInteractor.setup(room, fileEvents, null);
    }

    /** Sets up the page's comments; newMessageOrder lists the newest first. */
    public void initCommentManager(boolean newMessageOrder) {
        Log.i(TAG, "initCommentManager(), newest first={}", newMessageOrder);
    }

    /** Once the binder is loaded, its files are watched and the comments set up (once). */
    @Override
    public void onBinderLoadSuccess(boolean fromCache) {
        super.onBinderLoadSuccess(fromCache);
        if (flow == null && view != null) {
            // A page has no flow of its own: the screen gets one over the page in its binder.
            hideProgress();
            BinderFlow pageFlow = new BinderFlow(getBinderObjectId(), null);
            pageFlow.setBaseObject(baseObject);
            view.onFlowLoaded(pageFlow);
        }
        if (!filesWatched && baseObject != null) {
            filesWatched = true;
            subscribeBinderFile();
            initCommentManager(true);
        }
    }

    @Override
    public void onBinderLoadStarted() {
        onSyncStarted();
    }

    /** The binder's file and page events, handed to the on* methods below. */
    private final ChatService.StateListener fileEvents = new ChatService.StateListener() {
        @Override
        public void onLoadCompleted() {
            onSyncFinished();
            BinderFile file = baseObject instanceof Page ? ((Page) baseObject).getFile() : null;
            if (file != null) {
                onPageCountChanged(file.getPageCount());
            }
        }

        @Override
        public void onAttachmentChanged(Attachment folder) {
            onFileOrderUpdated(folder instanceof BinderFolder ? (BinderFolder) folder : null);
        }

        @Override
        public void onFilesCreated(List<BinderFile> files) {
            FlowDetailsPresenter.this.onFilesCreated(files);
        }

        @Override
        public void onFilesUpdated(List<BinderFile> files) {
            FlowDetailsPresenter.this.onFilesUpdated(files);
        }

        @Override
        public void onFilesDeleted(List<BinderFile> files) {
            FlowDetailsPresenter.this.onFilesDeleted(files);
        }

        @Override
        public void onPagesCreated(List<Page> pages) {
            FlowDetailsPresenter.this.onPagesCreated(pages);
        }

        @Override
        public void onPagesUpdated(List<Page> pages) {
            FlowDetailsPresenter.this.onPagesUpdated(pages);
        }

        @Override
        public void onPagesDeleted(List<Page> pages) {
            FlowDetailsPresenter.this.onPagesDeleted(pages);
        }

        @Override
        public void onFoldersCreated(List<BinderFolder> folders) {
            FlowDetailsPresenter.this.onFoldersCreated(folders);
        }

        @Override
        public void onFoldersUpdated(List<BinderFolder> folders) {
            FlowDetailsPresenter.this.onFoldersUpdated(folders);
        }

        @Override
        public void onFoldersDeleted(List<BinderFolder> folders) {
            FlowDetailsPresenter.this.onFoldersDeleted(folders);
        }

        @Override
        public void onJoined(List<Attachment> attachments) {
        }

        @Override
        public void onLeft(List<Attachment> attachments) {
        }

        @Override
        public void onUpdated(List<Attachment> attachments) {
        }
    };

    public abstract void onFilesCreated(List<BinderFile> files);

    public abstract void onFilesUpdated(List<BinderFile> files);

    public abstract void onFilesDeleted(List<BinderFile> files);

    public abstract void onPagesCreated(List<Page> pages);

    public abstract void onPagesUpdated(List<Page> pages);

    public abstract void onPagesDeleted(List<Page> pages);

    public abstract void onFoldersCreated(List<BinderFolder> folders);

    public abstract void onFoldersUpdated(List<BinderFolder> folders);

    public abstract void onFoldersDeleted(List<BinderFolder> folders);

    public abstract void createComment(String comment, List<String> attachments);

    public abstract void sendVoiceMessage(String voicePath, long duration, String commentText);

    public abstract void showPageInfo(Page page);

    public abstract void onFileOrderUpdated(BinderFolder folder);

    public abstract void onSyncStarted();

    public abstract void onSyncFinished();

    public abstract void onPageCountChanged(int count);

    /** The page's comments are sent through the comment manager, not as messages of the flow. */
    @Override
    public void sendTextMessage(String text, List<String> mentions) {
        replyingFeed = getMembers();
        createComment(text, mentions);
    }

    @Override
    public void sendAudioMessage(String path, long duration, String name) {
        sendVoiceMessage(path, duration, name);
    }

    /** Opens the page in the page viewer, where its details show. */
    protected void openPageInfo(Page page) {
        Context context = getContext();
        if (context != null && page != null) {
            Room room = new Room();
            room.setObjectId(page.getBinderId());
            BinderNavigator.openPage(context, room, page);
        }
    }

    /** The page's file has details to show (a page with no file has none). */
    public boolean isInfoAvailable() {
        return baseObject instanceof Page && ((Page) baseObject).getFile() != null;
    }

    /** An embedding app may take over the share menu; this app shows its own. */
    public boolean interceptActionSheet(String boardId, String binderName, String orgId) {
        return false;
    }

    /** Errors of the plan's limits are shown by UserCapUtil; others are left to the screen. */
    public boolean handleError(int status, String error) {
        return UserCapUtil.handleErrorCode(status);
    }

    public boolean isConversation() {
        return binder != null && binder.isConversation();
    }

    /** Custom permissions: the chat sets who may delete objects (not only their authors). */
    public boolean usesCustomPermissions() {
        ChatConfig config = getChatConfig();
        return config != null && config.getObjectDeletePolicy() != ChatConfig.POLICY_AUTHOR;
    }

    public boolean canDeleteFiles() {
        ChatConfig config = getChatConfig();
        return config != null && config.getObjectDeletePolicy() == ChatConfig.POLICY_ANYONE;
    }

    public void deleteFile(BinderFile file) {
        if (binderInteractor == null || file == null) {
            return;
        }
        showProgress();
        binderInteractor.removeItem(file, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                if (view instanceof PageFlowViewHolder.OnItemActionListener) {
                    ((PageFlowViewHolder.OnItemActionListener) view).onActionFailed(errorCode, message);
                }
            }
        });
    }

    /** Opens the pages at the download path (a PDF of them, or the page itself). */
    public void openPages(String path, List<Page> pages, boolean isPdf) {
        Page first = pages == null || pages.isEmpty() ? null : pages.get(0);
        BinderFile file = first != null ? first.getFile() : null;
        String name = file != null ? file.getName() : first != null ? first.getName() : "";
        if (isPdf && !TextUtils.isEmpty(name) && !name.toLowerCase().endsWith(".pdf")) {
            name = name + ".pdf";
        }
        openUrl(path, name, file);
    }

    /** Opens the file the page was made from, at its download path. */
    public void openAttachment(String path, BoardAttachment attachment) {
        BinderFile file = baseObject instanceof Page ? ((Page) baseObject).getFile() : null;
        openUrl(path, attachment != null ? attachment.getName() : "", file);
    }

    private void openUrl(String path, String name, BinderFile file) {
        if (view instanceof PageFlowViewHolder.OnItemActionListener && path != null) {
            String url = path.startsWith("/") ? AppContext.getCore().getSettings().getServer().getBaseUrl() + path : path;
            ((PageFlowViewHolder.OnItemActionListener) view).openUrl(url, name, file);
        }
    }

    /** Stops watching the binder's files and drops the view. */
    public void release() {
        if (binderInteractor != null) {
            binderInteractor.close();
            binderInteractor = null;
        }
        cleanup();
    }

    private String getBinderObjectId() {
        if (binderObject != null && !TextUtils.isEmpty(binderObject.getObjectId())) {
            return binderObject.getObjectId();
        }
        return baseObject instanceof Item ? ((Item) baseObject).getBinderId() : null;
    }

    private ChatConfig getChatConfig() {
        String binderId = getBinderObjectId();
        Object controller = TextUtils.isEmpty(binderId) ? null : UserManager.getInstance().getController(binderId, "ChatController");
        return controller instanceof ChatController ? ((ChatController) controller).getChatConfig() : null;
    }

    private Context getContext() {
        return view instanceof Fragment ? ((Fragment) view).getContext() : null;
    }
}

package presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import annotation.AnnotationManager;

import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.api.ApiClient;
import app.core.AppContext;
import app.core.ClientFactory;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import app.filelist.FileManager;
import app.flow2.DocumentInfo;
import app.meet.ResultCallback;
import app.model.Attachment;
import app.model.Attachment2;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.CommentPosition;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.SignatureElement;
import app.model.SigningRequest;
import app.protocol.ApiRequest;
import app.util.UserNameUtil;
import model.BinderFolder;
import model.BinderPage;
import model.PositionTag;

/**
 * The page screen's presenter (PageViewFragment2): the conversation's file shown and its pages,
 * which page is selected, the document being signed, and the file operations of the screen's
 * menus (rename, move, delete, share, export, invite, page rename/rotate, comments) sent to the
 * service through the core client, the view told of the outcome.
 */
public class FileBrowserPresenterImpl implements FileBrowserPresenter, FileManager {
    /** Access levels of getAccessLevel. */
    public static final int ACCESS_VIEWER = 100;
    public static final int ACCESS_EDITOR = 200;
    public static final int ACCESS_OWNER = 300;

    private Room binder;
    private FileBrowserView view;
    private Document2 currentDocument;
    private Document2 signFile;
    private Item selectedPage;
    private final Set<String> selectedPages = new LinkedHashSet<>();
    private final Set<String> savedPages = new HashSet<>();
    private final Set<String> lockedAnnotations = new HashSet<>();
    private final Set<String> hiddenAnnotations = new HashSet<>();
    private final Set<String> unsavedPages = new HashSet<>();
    private String[] writers = new String[0];
    private boolean loading;
    private boolean enabled = true;
    private boolean opened;
    private boolean sharing;

    @Override
    public void initialize(Room binder) {
        this.binder = binder;
    }

    @Override
    public void attachView(FileBrowserView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        detachView();
        selectedPages.clear();
        unsavedPages.clear();
        signFile = null;
    }

    private ApiClient client() {
        return binder != null && binder.getApiClient() != null ? binder.getApiClient() : ClientFactory.getApiClient();
    }

    private String boardId() {
        return binder == null ? null : binder.getId();
    }

    /** Sends a request on the conversation's board; the view is told of a failure. */
    private void send(ApiRequest req, ResultCallback<Void> callback) {
        req.setBinderId(boardId());
        setLoading(true);
        client().send(req, (response, requestId) -> {
            setLoading(false);
            if (response != null && response.isSuccess()) {
                if (callback != null) callback.onSuccess(null);
            } else {
                int code = response == null ? 0 : response.getCode();
                String message = response == null ? null : response.getErrorMessage();
                if (view != null) view.showError(0, message);
                if (callback != null) callback.onError(code, message);
            }
        });
    }

    private static Document2 asDocument(BinderFile file) {
        if (file == null || file instanceof Document2) return (Document2) file;
        Document2 document = new Document2();
        document.setBinderId(file.getBinderId());
        document.setItemId(file.getId());
        return document;
    }

    private List<Item> pagesOf(BinderFile file) {
        List<Item> pages = new ArrayList<>();
        if (file != null) pages.addAll(file.getPages());
        return pages;
    }

    @Override
    public DocumentInfo getDocumentInfo() {
        return new DocumentInfo(signFile != null ? signFile : currentDocument);
    }

    /**
     * The signer's position against her fields still to sign (the page screen's signing counter):
     * her fields signed on the screen that her signed count does not hold yet; 0 once none is left.
     */
    @Override
    public int getPageCount() {
        SigningRequest mine = currentDocument == null ? null : currentDocument.getMySignee();
        if (mine == null) return 0;
        int signed = 0;
        for (SignatureElement element : mine.getElements()) {
            if (element.isSigned()) signed++;
        }
        return Math.max(0, signed - mine.getSignedCount());
    }

    @Override
    public boolean canOpenPage(Item page) {
        return page != null && enabled && !loading;
    }

    @Override
    public Document2 getCurrentDocument() {
        return currentDocument;
    }

    @Override
    public void selectPage(Item page) {
        selectedPage = page;
        if (view != null) view.highlightPage(page);
    }

    @Override
    public SignatureElement findPage(String entityId) {
        Document2 document = signFile != null ? signFile : currentDocument;
        if (document == null || entityId == null) return null;
        for (SigningRequest signee : document.getSignees()) {
            for (SignatureElement element : signee.getElements()) {
                if (entityId.equals(element.getId())) return element;
            }
        }
        return null;
    }

    @Override
    public void onFileOpened(BinderFile file) {
        // the screen's Delete, confirmed: the file leaves the conversation and the screen closes
        if (file == null) return;
        ApiRequest req = new ApiRequest("DELETE_FILE");
        req.setItemId(file.getId());
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) view.finishView();
            }
        });
    }

    @Override
    public boolean isReadOnly() {
        return binder == null || binder.isReadOnly();
    }

    @Override
    public void refreshPages() {
        if (view != null) view.showPages(pagesOf(currentDocument));
    }

    @Override
    public void sendInvites(String message, List<String> emails, BinderFile file) {
        if (file == null || emails == null || emails.isEmpty()) return;
        ApiRequest req = new ApiRequest("EMAIL_RESOURCE_PUBLIC_URL");
        req.addParam("file_id", file.getId());
        req.addParam("emails", new ArrayList<>(emails));
        req.addParam("message", message);
        send(req, null);
    }

    @Override
    public boolean hasPendingChanges() {
        // while a request's fields are placed (sign stage 1), the fields its signees hold are its changes
        if (signFile != null && AnnotationManager.getInstance().getSignStage() == 1) {
            for (SigningRequest signee : signFile.getSignees()) {
                if (signee.getElementsCount() > 0) return true;
            }
        }
        return !unsavedPages.isEmpty();
    }

    @Override
    public void setPageSelected(Item page, boolean selected, boolean reset) {
        if (reset) selectedPages.clear();
        if (page == null) return;
        if (selected) selectedPages.add(page.getId());
        else selectedPages.remove(page.getId());
    }

    @Override
    public void moveFile(BinderFile file, String folderId) {
        if (file == null) return;
        ApiRequest req = new ApiRequest("BOARD_MOVE_FILE");
        req.addParam("files", Collections.singletonList(file.getId()));
        req.addParam("to_folder_id", folderId == null ? "" : folderId);
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) view.refreshList();
            }
        });
    }

    /** Whether the signer of the field (or the document's signer of the user or email) is that user. */
    @Override
    public boolean verifySignature(String entityId, String userId, String emailId) {
        SignatureElement element = findPage(entityId);
        SigningRequest signee = element == null ? null : element.getSigner();
        if (signee == null || signee.getActor() == null) return false;
        return (userId != null && userId.equals(signee.getActor().getUserId()))
                || (emailId != null && emailId.equalsIgnoreCase(signee.getActor().getEmail()));
    }

    @Override
    public boolean isPageSaved(String pageId) {
        return pageId != null && !unsavedPages.contains(pageId);
    }

    @Override
    public void onFileClosed(BinderFile file) {
        opened = false;
        selectedPages.clear();
    }

    /** The sign file chosen on the screen (its onSignFileSelected): it is the screen's document, its pages shown. */
    @Override
    public void deleteDocument(Document2 file) {
        if (file == null) return;
        currentDocument = file;
        signFile = file;
        refreshPages();
    }

    @Override
    public void applySignature(String email, Attachment2 signature, Item page) {
        if (page == null || signature == null) return;
        ApiRequest req = new ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        req.setItemId(signFile != null ? signFile.getId() : page.getId());
        req.addParam("file_id", req.getItemId());
        req.addParam("page_id", page.getId());
        req.addParam("resource_id", signature.getId());
        req.addParam("email", email);
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                savedPages.add(page.getId());
                // the signer is done: the screen says so and shows the document as it now stands
                Document2 document = signFile != null ? signFile : currentDocument;
                if (view != null) view.showFileMenu(binder.getUserBinder());
                if (view != null && document != null) view.showDocumentView(document);
            }
        });
    }

    @Override
    public boolean isBusy() {
        return loading;
    }

    @Override
    public void openFile(BinderFile file) {
        if (file == null) return;
        currentDocument = asDocument(file);
        opened = true;
        if (view != null) view.showFile(file);
    }

    @Override
    public void setAnnotationVisible(Page page, String id, boolean visible) {
        if (id == null) return;
        if (visible) hiddenAnnotations.remove(id);
        else hiddenAnnotations.add(id);
        if (view != null && page != null) view.showAnnotation(page);
    }

    @Override
    public boolean isSigning() {
        return signFile != null;
    }

    /** The Rename dialog's Save on a file (the screen's More > Rename): the file takes the name typed. */
    @Override
    public void shareFile(BinderFile file, String name) {
        if (file == null || TextUtils.isEmpty(name)) return;
        ApiRequest req = new ApiRequest("UPDATE_FILE");
        req.addParam("id", file.getId());
        req.addParam("name", name.trim());
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // the screen reads its title again from the page's file
                if (view != null) view.dismissDialog();
            }
        });
    }

    /** Mails the file's public link to the address. */
    private void emailLink(BinderFile file, String toEmail) {
        sharing = true;
        ApiRequest req = new ApiRequest("EMAIL_RESOURCE_PUBLIC_URL");
        req.addParam("file_id", file.getId());
        req.addParam("emails", Collections.singletonList(toEmail));
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                sharing = false;
            }

            @Override
            public void onError(int errorCode, String message) {
                sharing = false;
            }
        });
    }

    /** Asks the service for the file's public link and shows it (or mails it when an email is given). */
    @Override
    public void exportFile(BinderFile file, String toEmail) {
        if (file == null) return;
        if (!TextUtils.isEmpty(toEmail)) {
            emailLink(file, toEmail);
            return;
        }
        ApiRequest req = new ApiRequest("GET_RESOURCE_PUBLIC_URL");
        req.setBinderId(boardId());
        req.addParam("file_id", file.getId());
        client().send(req, (response, requestId) -> {
            if (view == null) return;
            if (response != null && response.isSuccess()) {
                view.showFileLink(file.getName(), response.getData().getString("url"), file);
            } else {
                view.showError(0, response == null ? null : response.getErrorMessage());
            }
        });
    }

    @Override
    /** The page is taken for annotating: it is kept locked and the view shows it with the annotation tools. */
    public void lockAnnotation(Page page) {
        if (page == null) return;
        lockedAnnotations.add(page.getId());
        if (view != null) view.showAnnotation(page);
    }

    @Override
    public void scrollToPage(Item page) {
        // the view asks for this while it shows the page (updateButtons): the page is only recorded,
        // since highlightPage would open the file again and show it, asking for this once more
        selectedPage = page;
    }

    @Override
    public void onAnnotationSelected(Page page) {
        if (view != null) view.showAnnotationDetail(page);
    }

    @Override
    public void shareAnnotation(String content, List<String> emails, Page page) {
        if (page == null || emails == null || emails.isEmpty()) return;
        ApiRequest req = new ApiRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.addParam("pages", Collections.singletonList(page.getId()));
        req.addParam("emails", new ArrayList<>(emails));
        req.addParam("message", content);
        send(req, null);
    }

    /** Copies a file (the attachment's resource) into the folder, under the parent file's name when given. */
    @Override
    public void addFile(String folderId, Attachment file, BinderFile parent) {
        if (file == null) return;
        ApiRequest req = new ApiRequest("BOARD_COPY_RESOURCE");
        req.addParam("resource_id", file.getId());
        req.addParam("to_folder_id", folderId == null ? "" : folderId);
        if (parent != null) req.addParam("name", parent.getName());
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) view.refreshList();
            }
        });
    }

    @Override
    public void renameFile2(BinderFile file, String name) {
        if (file == null || TextUtils.isEmpty(name)) return;
        ApiRequest req = new ApiRequest("UPDATE_FILE");
        req.addParam("id", file.getId());
        req.addParam("name", name.trim());
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) view.showDocumentTitle(asDocument(file), name.trim());
            }
        });
    }

    @Override
    public boolean hasPermission(int permission, String targetId) {
        if (targetId != null && Arrays.asList(writers).contains(targetId)) return true;
        return getAccessLevel() >= permission;
    }

    @Override
    public void removeAnnotation(Page page, String id) {
        if (id == null) return;
        hiddenAnnotations.add(id);
        if (page != null) unsavedPages.add(page.getId());
        if (view != null) view.refreshList();
    }

    @Override
    public boolean isAnnotationLocked(Page page) {
        return page != null && lockedAnnotations.contains(page.getId());
    }

    @Override
    public boolean isEditable() {
        return !isReadOnly() && enabled;
    }

    @Override
    public void addAnnotation(Page page) {
        if (page == null) return;
        unsavedPages.add(page.getId());
        if (view != null) view.enableSave();
    }

    /** Saves a comment placed on the page (its position and colours). */
    @Override
    public void saveAnnotation(Page page, int top, int left, String position, String textColor, long bgColor, List<String> bgUrls) {
        if (page == null) return;
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.addParam("page_id", page.getId());
        req.addParam("top", top);
        req.addParam("left", left);
        req.addParam("position", position);
        req.addParam("text_color", textColor);
        req.addParam("bg_color", bgColor);
        if (bgUrls != null) req.addParam("bg_urls", new ArrayList<>(bgUrls));
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                unsavedPages.remove(page.getId());
                savedPages.add(page.getId());
            }
        });
    }

    @Override
    public void moveAnnotation(Page page, CommentPosition position, float y, float a) {
        if (page != null) unsavedPages.add(page.getId());
    }

    @Override
    public boolean isSharing() {
        return sharing;
    }

    @Override
    public void onAnnotationDeleted(Page page) {
        if (page == null) return;
        unsavedPages.remove(page.getId());
        if (view != null) view.refreshList();
    }

    @Override
    public void updatePageViewerPermissions(Document2 file, String[] read, String[] write) {
        handlePermissions(read, write);
    }

    @Override
    public void handlePermissions(String[] read, String[] write) {
        writers = write == null ? new String[0] : write;
    }

    @Override
    public void showDocument(Document2 file, String documentId) {
        // the sign document to read is the screen's document (its pages are shown by the view)
        currentDocument = file;
    }

    @Override
    public Page createAnnotation(SignatureElement field) {
        if (field == null) return null;
        Page page = new Page();
        page.setBinderId(field.getBinderId());
        page.setItemId(field.getCurrentSignaturePage());
        unsavedPages.add(page.getId());
        return page;
    }

    @Override
    public void updateAnnotations(String entityId, List<Page> annotations, boolean combine) {
        if (!combine) unsavedPages.clear();
        if (annotations != null) {
            for (Page page : annotations) unsavedPages.add(page.getId());
        }
    }

    @Override
    public void sendNote(Page position, String size) {
        if (position == null) return;
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.addParam("page_id", position.getId());
        req.addParam("text", size);
        send(req, null);
    }

    @Override
    public void refreshView() {
        if (view != null) view.refreshList();
    }

    @Override
    public void notifyUser(String title, String message, boolean notify) {
        if ("file".equals(title) && !TextUtils.isEmpty(message)) {
            // the page screen's "New e-signature request" (its handler hands the file's id): the new
            // signing request opens on the file, to pick signers, place fields and send
            Context context = AppContext.getContext();
            context.startActivity(CreateSignActivity.newIntent(0, context, boardId(), message, null));
            return;
        }
        if (view != null && notify) view.showMessage(0, TextUtils.isEmpty(title) ? message : title + "\n" + message);
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (view != null) view.setProgressVisible(loading);
    }

    @Override
    public void clearSelection() {
        selectedPages.clear();
        selectedPage = null;
    }

    @Override
    public void openPage(Item page, Bundle bundle, boolean push) {
        if (page == null) return;
        selectedPage = page;
        if (page instanceof BinderFile) {
            openFile((BinderFile) page);
        } else if (view != null) {
            view.highlightPage(page);
        }
    }

    @Override
    public boolean isPageSelected(Item page) {
        return page != null && selectedPages.contains(page.getId());
    }

    @Override
    public String getTitle() {
        if (currentDocument != null && !TextUtils.isEmpty(currentDocument.getName())) return currentDocument.getName();
        return binder == null ? "" : binder.getName();
    }

    /** Takes the sign document up for the signer (the page screen's start of "my sign"): it is the screen's document and sign file. */
    @Override
    public void uploadDocument(Document2 file, ResultCallback<Void> callback) {
        if (file == null) return;
        currentDocument = file;
        signFile = file;
        opened = true;
        if (callback != null) callback.onSuccess(null);
    }

    @Override
    public String getOwnerName() {
        BinderMember owner = binder == null ? null : binder.getOwner();
        return owner == null ? "" : UserNameUtil.getDisplayName(owner);
    }

    @Override
    public int getAccessLevel() {
        if (binder == null) return ACCESS_VIEWER;
        if (binder.isOwner()) return ACCESS_OWNER;
        return binder.isReadOnly() ? ACCESS_VIEWER : ACCESS_EDITOR;
    }

    @Override
    public Document2 getSignFile() {
        return signFile;
    }

    @Override
    public Document2 getCurrentSignFile() {
        return signFile;
    }

    @Override
    public void setCurrentSignFile(Document2 document) {
        signFile = document;
    }

    @Override
    public void startSignNow(Document2 document, ResultCallback<Void> callback) {
        if (document == null) return;
        ApiRequest req = new ApiRequest("START_SIGNATURE");
        req.addParam("file_id", document.getId());
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                signFile = document;
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    /** The sign document as it stands is the screen's sign file (the view shows it). */
    @Override
    public void loadDocument(Document2 document, String[] signers, String[] viewers) {
        signFile = document;
        handlePermissions(viewers, signers);
    }

    @Override
    public void updatePermissions(Document2 document, String[] signers, String[] viewers) {
        handlePermissions(viewers, signers);
    }

    @Override
    public Item getSelectedPage() {
        return selectedPage;
    }

    @Override
    public void setSelectedPage(Item page) {
        selectedPage = page;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isSameName(String name, String fileId, String token) {
        Document2 document = currentDocument;
        return document != null && name != null && name.equals(document.getName());
    }

    @Override
    public void renamePage(Page page, String name) {
        if (page == null) return;
        ApiRequest req = new ApiRequest("BOARD_UPDATE_PAGE");
        req.setItemId(page.getId());
        req.addParam("name", name);
        send(req, null);
    }

    @Override
    public void rotatePage(Page page) {
        if (page == null) return;
        ApiRequest req = new ApiRequest("BOARD_UPDATE_PAGE");
        req.setItemId(page.getId());
        req.addParam("rotate", 90);
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) view.refreshList();
            }
        });
    }

    @Override
    public void refreshPage(Page page, String path, boolean reload) {
        if (page == null) return;
        if (!TextUtils.isEmpty(path)) unsavedPages.add(page.getId());
        if (reload && view != null) view.refreshList();
    }

    @Override
    public void addPositionTag(BinderPage page, PositionTag tag, float x, float y) {
        if (page == null) return;
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.addParam("page_id", page.getId());
        req.addParam("x", x);
        req.addParam("y", y);
        send(req, null);
    }

    /** Copies the file into the folder under the name (the "save as" of the page screen). */
    @Override
    public void confirmAction(String name, BinderFolder folder, BinderFile file) {
        if (file == null) return;
        ApiRequest req = new ApiRequest("BOARD_COPY_FILE");
        req.addParam("files", Collections.singletonList(file.getId()));
        req.addParam("to_folder_id", folder == null ? "" : folder.getId());
        req.addParam("file_names", Collections.singletonList(name == null ? "" : name));
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) view.refreshList();
            }
        });
    }

    /** Makes a sign file from the file (a copy in the folder under the name) and signs it next. */
    @Override
    public void createSignFile(String name, BinderFolder folder, BinderFile file) {
        if (file == null) return;
        ApiRequest req = new ApiRequest("BOARD_COPY_FILE");
        req.addParam("files", Collections.singletonList(file.getId()));
        req.addParam("to_folder_id", folder == null ? "" : folder.getId());
        req.addParam("file_names", Collections.singletonList(name == null ? "" : name));
        req.addParam("as_sign_file", true);
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                signFile = asDocument(file);
                if (view != null) view.showSignDocument(signFile);
            }
        });
    }

    @Override
    public void openPage(CommentPosition position, Bundle bundle, boolean push) {
        if (position != null) openPage(position.getPage(), bundle, push);
    }

    @Override
    public void declineSign(Document2 document, String reason) {
        if (document == null) return;
        ApiRequest req = new ApiRequest("DECLINE_SIGNATURE_ELEMENTS");
        req.setItemId(document.getId());
        req.addParam("message", reason);
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                signFile = null;
                if (view != null) view.finishView();
            }
        });
    }

    /** The file's password is checked by opening its PDF with it; a wrong one is reported to the view. */
    @Override
    public void verifySignature(BinderFile file, String password) {
        if (file == null || view == null) return;
        String path = file.getPath();
        if (TextUtils.isEmpty(path)) {
            view.showInvalidPassword(file);
            return;
        }
        view.showFileDetail(file, path, password);
    }

    @Override
    public void updateWebNote(Page page, String path) {
        if (page == null || TextUtils.isEmpty(path)) return;
        ApiRequest req = new ApiRequest("BOARD_UPDATE_PAGE");
        req.setItemId(page.getId());
        req.addParam("background", path);
        send(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) view.refreshList();
            }
        });
    }

    /** The page is taken to the whiteboard: it becomes the selected page and is kept unsaved until it comes back. */
    public void prepareWhiteboard(Page page) {
        if (page == null) return;
        selectedPage = page;
        unsavedPages.add(page.getId());
    }
}

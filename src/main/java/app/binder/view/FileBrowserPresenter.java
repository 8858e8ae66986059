/*
 * Contract for the presenter behind the binder file browser. It is bound to a FileBrowserView and
 * attached to a Room. Like the other presenters here, attach comes before bindView, and detach and
 * release end its use. The methods cover opening files and pages, page selection, annotations,
 * sharing and permissions, and document signing. Boolean queries such as isBusy, isSigning,
 * isSharing, isReadOnly and isEditable let the view check the presenter's state before acting.
 */
package app.binder.view;

import android.os.Bundle;

import app.flow2.DocumentInfo;
import app.meet.ResultCallback;
import app.model.Attachment;
import app.model.Attachment2;
import app.model.BinderFile;
import app.model.CommentPosition;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.SignatureElement;

import java.util.List;

import app.mvp.Presenter;
import model.BinderFolder;
import model.BinderPage;
import model.PositionTag;

public interface FileBrowserPresenter extends Presenter<FileBrowserView, Room> {

    DocumentInfo getDocumentInfo();

    int getPageCount();

    boolean canOpenPage(Item page);

    Document2 getCurrentDocument();

    void selectPage(Item page);

    SignatureElement findPage(String entityId);

    void onFileOpened(BinderFile file);

    boolean isReadOnly();

    void refreshPages();

    void sendInvites(String message, List<String> emails, BinderFile file);

    boolean hasPendingChanges();

    /**
     * The reset flag is passed along with the selection change. isPageSelected reads a page's
     * state back, and clearSelection drops every selection.
     */
    void setPageSelected(Item page, boolean selected, boolean reset);

    void moveFile(BinderFile file, String folderId);

    /**
     * Overloaded below by verifySignature(BinderFile, String): this version takes ids and returns
     * a boolean, while the other returns nothing.
     */
    boolean verifySignature(String entityId, String userId, String emailId);

    boolean isPageSaved(String pageId);

    void onFileClosed(BinderFile file);

    void deleteDocument(Document2 file);

    void applySignature(String email, Attachment2 signature, Item page);

    boolean isBusy();

    void openFile(BinderFile file);

    void setAnnotationVisible(Page page, String id, boolean visible);

    boolean isSigning();

    void shareFile(BinderFile file, String toEmail);

    void exportFile(BinderFile file, String toEmail);

    void lockAnnotation(Page page);

    void scrollToPage(Item notes);

    void onAnnotationSelected(Page page);

    void shareAnnotation(String content, List<String> emails, Page page);

    void addFile(String folderId, Attachment file, BinderFile parent);

    void renameFile2(BinderFile file, String name);

    /**
     * The permission is an int code checked against the given target id.
     */
    boolean hasPermission(int permission, String targetId);

    void removeAnnotation(Page page, String id);

    boolean isAnnotationLocked(Page page);

    boolean isEditable();

    void addAnnotation(Page page);

    /**
     * Receives the full placement and styling of an annotation: offsets, a position string, text
     * color, a background color as a long, and background image URLs.
     */
    void saveAnnotation(Page page, int top, int left, String position, String textColor, long bgColor, List<String> bgUrls);

    void moveAnnotation(Page page, CommentPosition position, float y, float a);

    boolean isSharing();

    void onAnnotationDeleted(Page page);

    /**
     * read and write are arrays of ids, one array per access kind; handlePermissions takes the
     * same pair without a document.
     */
    void updatePageViewerPermissions(Document2 file, String[] read, String[] write);

    void handlePermissions(String[] read, String[] write);

    void showDocument(Document2 file, String documentId);

    Page createAnnotation(SignatureElement field);

    /**
     * The combine flag is passed through with the list of annotations for the entity.
     */
    void updateAnnotations(String entityId, List<Page> annotations, boolean combine);

    void sendNote(Page position, String size);

    void refreshView();

    void notifyUser(String title, String message, boolean notify);

    boolean isOpened();

    void setLoading(boolean loading);

    void clearSelection();

    /**
     * Overloaded below by openPage(CommentPosition, Bundle, boolean): both take a Bundle and a
     * push flag.
     */
    void openPage(Item page, Bundle bundle, boolean push);

    boolean isPageSelected(Item page);

    String getTitle();

    /**
     * Completion comes back through the callback, which carries no value (Void); startSignNow
     * reports the same way.
     */
    void uploadDocument(Document2 file, ResultCallback<Void> callback);

    String getOwnerName();

    /** The user's access level to the file shown (100 viewer, 200 editor, 300 owner). */
    int getAccessLevel();

    /** The document being signed, or null outside signing. */
    Document2 getSignFile();

    /**
     * A get and set pair for the sign document, separate from getSignFile above.
     */
    Document2 getCurrentSignFile();

    void setCurrentSignFile(Document2 document);

    void startSignNow(Document2 document, ResultCallback<Void> callback);

    /**
     * signers and viewers are id arrays; updatePermissions takes the same arguments.
     */
    void loadDocument(Document2 document, String[] signers, String[] viewers);

    void updatePermissions(Document2 document, String[] signers, String[] viewers);

    /**
     * A get and set pair for the single selected page, apart from the multi-page selection state
     * of setPageSelected.
     */
    Item getSelectedPage();

    void setSelectedPage(Item page);

    void setEnabled(boolean enabled);

    /** Whether name is the file's name already (nothing to rename). */
    boolean isSameName(String name, String fileId, String token);

    void renamePage(Page page, String name);

    void rotatePage(Page page);

    void refreshPage(Page page, String path, boolean reload);

    void addPositionTag(BinderPage page, PositionTag tag, float x, float y);

    /**
     * Takes the same arguments as createSignFile below, and each of the two names its own action.
     */
    void confirmAction(String name, BinderFolder folder, BinderFile file);

    void createSignFile(String name, BinderFolder folder, BinderFile file);

    /** Opens the page a position comment is on. */
    void openPage(CommentPosition position, Bundle bundle, boolean push);

    /** Declines to sign the document, with the reason given. */
    void declineSign(Document2 document, String reason);

    /** Opens a password-protected file with the password typed. */
    void verifySignature(BinderFile file, String password);

    /** A web note's page was edited: its new content (a local file) replaces the page's. */
    void updateWebNote(Page page, String path);
}

/*
 * Contract for the file browser screen that the presenter drives. Most methods either show content
 * (members, pages, files, annotations, documents, dialogs and options) or hide or reset parts of
 * the screen. A further group reports screen events such as page selection, item clicks and
 * loading more. Nothing here returns a value, so every method is a one-way call from the presenter
 * into the view.
 */
package app.binder.view;

import android.os.Bundle;
import android.view.View;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.BinderUser;
import app.model.Document2;
import app.model.Flow;
import app.model.Item;
import app.model.Page;
import app.model.UserBinder;

import java.util.List;

import app.mvp.BaseView;
import model.BinderFeed;
import model.BinderFolder;
import model.BinderPage;

public interface FileBrowserView extends BaseView {
    void showMembers(List<BinderMember> members);

    void setPageIndex(int index);

    void restoreState(Bundle savedInstanceState);

    void showSignees(List<BinderUser> users);

    /**
     * Like showMessage, showInfo, showWarning, showNotice and showToast, this takes a resource id
     * plus a message string.
     */
    void showError(int resId, String message);

    void scrollToTop();

    void showDocumentDetail(Document2 file);

    void showFileMenu(UserBinder file);

    void hideSpinner();

    void showFileInfo(UserBinder file);

    void close();

    void clearList();

    void showPages(List<Item> pages);

    void showMessage(int resId, String message);

    void showAnnotation(Page annotation);

    void showAnnotationDetail(Page annotation);

    void showDocumentTitle(Document2 file, String documentId);

    void hideKeyboard();

    void resetView();

    void showFiles(List<BinderFile> files);

    void showCreateFolder(String title, Attachment file, BinderFile parent, boolean readOnly);

    void showInfo(int resId, String message);

    void showAnnotationText(Page page, String text);

    void showFile(BinderFile file);

    void hideDialog();

    void showWarning(int resId, String message);

    void showDelete(BinderFile file);

    void enableSave();

    void showNotice(int resId, String message);

    void setSaveEnabled(boolean enabled);

    /**
     * The push flag is passed as given, as in openPage on the presenter; openFeed below takes an
     * asPopup flag instead.
     */
    void showPageDetail(Flow page, Bundle bundle, boolean push);

    void showAnnotationEdit(Page page, String email, String text, String hint);

    void finishView();

    void showPageOptions(Item page);

    void showEmpty();

    void showShareDialog();

    void hideProgress();

    void refreshList();

    void setEditable(boolean editable);

    void showRename(BinderFile file, String title, String hint, String action);

    void showSignDocument(Document2 file);

    void showToast(int resId, String message);

    void showUsers(List<String> userIds, List<BinderMember> members);

    void showDocumentView(Document2 file);

    void showEmptyView();

    void setProgressVisible(boolean visible);

    void showFileDetail(BinderFile file, String email, String title);

    void dismissDialog();

    void showDocumentOptions(Document2 file);

    void showFileOptions(BinderFile file);

    void highlightPage(Item position);

    void setDocumentSelected(Document2 file, boolean selected);

    void showNoNetwork();

    void showNoPermission();

    void showFileLink(String title, String url, BinderFile file);

    void showAnnotationDialog(Page annotation, String email);

    /**
     * Takes everything a download needs in one call: file and revision ids, type, size in bytes,
     * and two password strings.
     */
    void downloadFile(String fileId, String revisionId, String fileType, long fileSize, String password, String password2);

    void onFileEntered(BinderFile file);

    void showInvalidPassword(BinderFile file);

    void onExit();

    void scrollToPage(BinderPage page);

    void onPageUpdated();

    /**
     * Takes the same name, folder and file as the presenter's confirmAction, plus an alternate
     * flag.
     */
    void showConfirmDialog(String name, BinderFolder folder, BinderFile file, boolean alternate);

    void showSaveError();

    void openFeed(BinderFeed feed, Bundle bundle, boolean asPopup);

    void onPageSelected2(int position);

    void onLoadMore2();

    void onPageItemClick(View view, int position);
}

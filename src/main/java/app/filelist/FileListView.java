/*
 * Declares the presenter contract behind the binder file list, typed through Presenter with
 * BinderView as its view and Room as its data. It adds file operations such as showing, adding,
 * removing, renaming, deleting, sharing and downloading files, plus binder operations like show,
 * rename and delete. Dialog, message and page helpers are included too. Queries report paging,
 * refreshing, searching, offline and all-selected state.
 */
package app.filelist;

import android.content.Context;

import app.model.Attachment;
import app.model.Attachment2;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Element2;
import app.model.Page;
import app.model.Room;

import java.util.List;

import app.mvp.Presenter;

public interface FileListView extends Presenter<BinderView, Room> {

    void showNoConnection();

    void showFiles(List<BinderFile> files);

    /**
     * Lets the list ask whether another page of files can still be fetched.
     */
    boolean canLoadMore();

    void addFile(BinderFile file);

    void removeFile(BinderFile fileObject);

    void showPages(String fileId, List<Page> pages, boolean changePageLayout);

    void showConfirm(String title, String message, boolean isDelete);

    void showMessage(String message);

    void showFileAction(String fileId, Attachment2 binder, BinderFile fileObject);

    void showBinderDetail(Attachment binder);

    boolean isRefreshing();

    void showBinder(Attachment binder);

    void renameBinder(Attachment binder, String name);

    boolean isAllSelected();

    void shareFiles(List<BinderFile> files, Context context);

    void deleteBinder(Attachment binder);

    boolean isSearching();

    void renameFile3(BinderFile fileObject, String name);

    /**
     * Takes a list, so several selected files are deleted in one call.
     */
    void deleteFiles2(List<BinderFile> files);

    void dismissDialog();

    boolean isOffline();

    void showBinderInfo(Document2 binder, String selectedText);

    void downloadFiles(List<BinderFile> files);

    /** The binder whose files are shown; call before attachView. */
    void attachBinder(Room binder);

    /** Shows the invite to the file's public link. */
    void requestPublicViewUrl(BinderFile file);

    /** The annotation elements of the page. */
    List<Element2> subscribeElements4(Page page);

    /** Redraws the current folder. */
    void showEmptyState();
}

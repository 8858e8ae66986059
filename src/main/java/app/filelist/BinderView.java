/*
 * Declares what a binder screen must be able to display, on top of BaseView. The calls cover
 * loading and refresh state, empty, retry, no-connection and access-denied states, and lists of
 * binders, files, members, local files and copy or move results. Others open menus, actions, moves
 * and invitations for a binder or file. showInvite and showItemAction are generic, so callers can
 * pass any user or item type. The interface itself imposes no order on these calls.
 */
package app.filelist;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.BinderUser;
import app.model.UserBinder;

import java.io.File;
import java.util.List;

import app.mvp.BaseView;

/**
 * The binder view interface.
 */
public interface BinderView extends BaseView {

    void hideLoading();

    void showNotice(UserBinder userBinder);

    void showUsers(List<BinderMember> members);

    void refresh();

    void setEditable(boolean enabled);

    void showFileAction(String userBinderId, String attachmentId, BinderFile fileObject);

    void showSelectedFiles(List<? extends BinderFile> fileObjects);

    void setRefreshing(boolean refreshing);

    void onRefreshComplete();

    void showLoading();

    void showCopiedFiles(List<? extends BinderFile> fileObjects);

    void showBinderOptions(Attachment binder);

    void showRetry();

    void showBinderList(List<? extends Attachment> binders);

    <T> void showInvite(T user, String bid, String role, String source);

    void showNoConnection();

    void showAccessDenied();

    void showBinderMove(Attachment userBinder, Attachment binder);

    void showBinders(List<? extends Attachment> binders);

    void showEmpty();

    void hideEmpty();

    void showFilteredFiles(List<? extends BinderFile> fileObjects);

    void showBinderMenu(Attachment userBinder);

    void showRemovedBinders(List<? extends Attachment> removedBinders);

    void showMembers(List<BinderUser> members);

    <T> void showItemAction(T item, int itemId, String attachmentId);

    void showError(int errorId, String filename);

    void showLocalFiles(List<File> localFiles);

    void showMoveResult(List<Attachment> copyToAttachments, List<BinderFile> fileObjects);

    void showMessageInfo(UserBinder userBinder);

    /** The file acted on is no longer in the binder. */
    void showFileNotFound();
}

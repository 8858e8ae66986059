package app.chat;

import java.util.List;

import app.model.BinderFile;
import app.model.Feed;
import app.mvp.BaseView;

/**
 * Callbacks the presenter drives. CommentFragment replaces the list in addComments, appends in
 * insertComments and redraws the updated items in updateComments.
 */
public interface CommentView extends BaseView {

    void setAttachmentCount(List<BinderFile> result);

    void setMode(int mode);

    void refreshComments(List<Feed> response);

    void insertComments(List<Feed> response);

    void updateComments(List<Feed> response);

    void removeComments(List<Feed> response);

    void addComments(List<Feed> response);

    void showError();

    void onCleared();

    void onReady();

    void showRestrictedHint();

    void finishActivity();

    void showNoPermission();

    void showMessage(int code, String message);

    void showSizeNotAccepted();

    void showTypeNotAccepted();

    void updateTotalCount(int count);
}

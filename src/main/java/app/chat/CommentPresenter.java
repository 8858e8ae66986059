/*
 * Declares what CommentFragment asks of its presenter: sending text, files, URIs and picked media,
 * editing and deleting comments, switching the chat mode, and binding or disposing. The fragment
 * calls attachBinder in onCreate, attachView in onViewCreated and dispose in onDestroy.
 */
package app.chat;

import android.net.Uri;

import app.media.MediaPicker;
import app.model.Attachment;
import app.model.Feed;
import app.model.UserBinder;
import app.mvp.Presenter;

import java.util.List;

public interface CommentPresenter extends Presenter<CommentView, UserBinder> {
    void sendUris(Attachment parentComment, List<Uri> uris);

    void deleteComment(Feed comment);

    void editComment(Feed comment, String message);

    void setMode(int mode);

    void sendComment(String message);

    void sendFilePaths(Attachment parentComment, List<String> filePaths);

    void forwardMessages(List<MediaPicker.ImageInfo> binderFiles, Attachment parentComment);

    void forwardMessage(MediaPicker.ImageInfo binderFile, Attachment parentComment);

    void sendAudio(MediaPicker.VideoInfo mediaItem, Attachment parentComment);

    void attachBinder(UserBinder binder);

    void unbindView();

    void dispose();
}

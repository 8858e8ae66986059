package com.belrazo.binder.ui.chat;

import android.view.View;

import java.util.List;

import app.meet.ResultCallback;
import app.model.Attachment2;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Comment;
import app.model.Element2;
import app.model.Feed;
import app.model.Flow;
import app.model.Page;
import app.model.Task;
import app.model.Transaction;
import app.model.UserBinder;

/**
 * What the chat screen asks of its presenter: loading and paging the feeds, sending, editing and
 * deleting messages and comments, the files, to-dos and transactions behind feeds, and the
 * conversation's state (archived, pinned, notifications).
 */
public interface ActionsInteractor {
    void bindBinder(UserBinder binder);

    void onMemberClicked(BinderMember member);

    boolean onAttendeeClicked(BinderMember member);

    void refreshBinder(ResultCallback<Void> callback);

    void refreshTitle();

    void refreshToolbar();

    void requestPublicViewUrl(BinderFile file, List<Page> pages);

    void requestDownloadUrl(String fileName, List<Page> pages, boolean originalv2);

    void requestAttachmentDownloadUrl(String url, Attachment2 attachment);

    void deleteBinderFile(String fileId);

    boolean notifyCallError(int code, String error);

    boolean openMeetCall();

    void copyLink(Feed feed);

    void deleteFeedOrComment(Feed feedItem);

    void deleteFeed(Feed feedItem, boolean deleteAttOnly);

    void resetLocalBoard();

    String getBinderId();

    void onVisibilityChanged(boolean visible);

    void publishVisibility(boolean show);

    void shareFeedToBinder(Feed feed, UserBinder target, long feedSequence);

    void markAsUnarchived();

    void deleteFeedFilesOfFlow(Feed feed);

    void deleteSignatureFile(Feed feed);

    void addTodo(String msg, List<String> attachments);

    boolean isUpToDate();

    boolean isAvailable();

    boolean isArchived();

    void setFavorite(Feed todo, boolean favorite);

    int getBinderType();

    void updateComment(Feed feed, String comment, List<String> atStrList);

    void updateCommentOffline(Feed feed, String comment, List<String> atStrList, boolean isDownload, String previewFormat);

    void deleteComment(Feed feed);

    void deleteFeedComment(Feed feed);

    void removeComment(Comment comment);

    List<Element2> getPageElements(Page page);

    void deletePureTodo(Feed feed);

    void requestBinderSync();

    void cancelUpload(Feed feed);

    void sendVoiceMessage(Feed todo, String path, long duration, String replyId);

    void sendTextMessage(String comment, String org_html_cmt, long beFromChannelId, String uploadpath, List<String> atStrList, String previewFormat);

    void updateTodoComment(Feed feed, String comment, List<String> atStrList);

    void deleteTodoComment(Feed feed);

    void deleteTodoFiles(Feed feed);

    void acknowledgeTransaction(Transaction entity, long who);

    void deleteTransactionFeed(Feed feed);

    void deleteTransactionFiles(Feed feed);

    void setBookmark(Flow flow, boolean isBookmark);

    boolean hasBoardOwnerDelegate();

    void setCopiedTodo(Task todo);

    void setCopiedFiles(List<BinderFile> files);

    void fetchPublicLinkForShare(Feed feed, Attachment2 file);

    boolean sendAction(String action, String value, String desc);

    void reportStatus(long status);

    void setRemindMe(Task todo, long dueDateTimeMillis);

    void setFeedUnread(Feed feed);

    void updatePin(String id, String pin, boolean isAdd);

    boolean canEditBinder();

    boolean canCopyMoveAnotherBinder();

    void setBaseFeed(String token, Long milliseconds);

    void setNotifications(boolean silent);

    void loadMoreFeeds(boolean isBackward, Integer oldCount, boolean readyToLoadMore);

    void loadFeeds(boolean after);

    boolean isEndOfFeeds();

    void reloadOrClear();

    void reloadFeeds();

    void loadMembers();

    boolean canShowInputBar();

    void findContact(String email);

    void setInboxTipShown(boolean isShown);

    boolean canAddFile();

    void uploadOpenInFiles(UserBinder targetBinder);

    void postBotPostback(Feed comment, String reply, String note, String postbackId, String formPostback);

    void onSocialClicked(View view);

    void onInviteClicked(View view);

    boolean canTakeAction();

    void onVisibleChanged(boolean visible);
}

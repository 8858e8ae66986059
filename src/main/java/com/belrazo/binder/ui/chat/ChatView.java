/*
 * Lists the callbacks a chat presenter uses to update the chat screen. They cover loading and
 * changing feeds, members, routing and status, results of sharing, copying, downloading and
 * inviting, and toolbar, badge and input state. An implementation receives its data only through
 * these calls and the BaseView contract.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;

import app.model.Attachment;
import app.model.BinderMember;
import app.model.Room;
import app.model.Page;
import app.model.UserBinder;
import app.model.BinderUser;
import app.model.Feed;
import app.model.Item;
import app.model.Comment;
import app.model.BinderFile;

import app.meet.RemoteApi;

import app.mvp.BaseView;

import java.util.ArrayList;
import java.util.List;

public interface ChatView extends BaseView {
    void clearList();

    void dismissDialog();

    void hideKeyboard();

    void hideProgress();

    boolean isAtBottom();

    void onBinderUpdated(UserBinder userBinder);

    void onChatUpdated(UserBinder userBinder, boolean z);

    void onCommentAdded(Feed feed, String str, String str2, String str3);

    void onFailure(int i, String str);

    void onItemAdded(Feed feed);

    void onItemRemoved(Feed feed);

    /**
     * The boolean argument has no name here; check the presenter's calls before relying on its
     * meaning.
     */
    void onItemsLoaded(List<Feed> list, boolean z);

    void onListLoaded(List<BinderMember> list);

    /**
     * Overloaded by the list-based onMessageSent below, so an implementation must provide both.
     */
    void onMessageSent(String str, String str2, BinderFile binderFile);

    void onNewMessages(List<Feed> list);

    void onNoMoreItems();

    void onReady();

    void onRoutingChanged(Room room);

    /**
     * Overloaded by onStatusChanged(RemoteApi.StatusInfo) below; the two take entirely different
     * arguments.
     */
    void onStatusChanged(int i, UserBinder userBinder, boolean z);

    void onSyncStarted();

    void onTimeChanged(long j);

    void onUnreadChanged(int i);

    void onUploadProgress(BinderMember binderMember, long j);

    void scrollToBottom();

    void setBadge(boolean z, int i);

    void setControls(boolean z, boolean z2);

    void setControlsEnabled(boolean z);

    void setListItems(List<Feed> list);

    void setProgressIndicator(boolean z);

    void setPinned(boolean z);

    void setRefreshing(boolean z);

    void showAttachment(RemoteApi.Member member);

    void showBinder(UserBinder userBinder, boolean z);

    void showContact(Item item, boolean z);

    void showEmpty();

    void showError(int i, String str);

    void showFiles(List<BinderUser> list);

    void showLoading();

    void showMentions(List<String> list, List<BinderMember> list2);

    void showMessages(List<Feed> list, boolean z, boolean z2);

    void showNotice(int i, String str);

    void showOffline();

    void showPopup(View view);

    /**
     * Takes a Room like onRoutingChanged, showBinderHeader and showBinderStatus, so routing
     * changes can come through more than one of these calls.
     */
    void showRouting(Room room, boolean z);

    void showSearch(List<Feed> list);

    void showSearchResults(List<String> list, boolean z);

    void showSidebar(Comment comment);

    void showTitle(String str);

    void showToast(String str);

    void showTopic(BinderFile binderFile, List<Page> list, String str, String str2, String str3);

    void showUnreadCount(int i);

    void showWarning(int i, String str);

    void updateToolbar(boolean z, boolean z2, boolean z3, boolean z4);

    // ---- what ChatPresenterImpl also tells the chat screen ----

    void highlightFeed(Feed feed, boolean scroll);

    /** A message went out mentioning these people (null when none) to these members. */
    void onMessageSent(List<String> mentions, List<BinderMember> members);

    /**
     * Overload of onStatusChanged that carries the remote status info object instead of a code and
     * a binder.
     */
    void onStatusChanged(RemoteApi.StatusInfo info);

    void onBinderSynced();

    void onCommentDeleted();

    void onCopied(UserBinder target, boolean moved);

    void onCopyFailed();

    void onDeleteCommentFailed(Comment comment);

    void onDownloadUrlFailed(int code, String message);

    void onDownloadUrlReady(String fileName, String url, BinderFile file);

    /**
     * fromMe separates feeds created by the current user from those that arrived from others.
     */
    void onFeedsCreated(List<Feed> feeds, boolean fromMe);

    void onFeedsDeleted(List<Feed> feeds);

    void onFeedsUpdated(List<Feed> feeds);

    void onFilesMoved(UserBinder target);

    /**
     * Paired with onInviteResult; internal is passed through to both calls.
     */
    void onInviteError(int code, UserBinder binder, boolean internal);

    void onInviteResult(UserBinder binder, boolean internal);

    void onLastSeenChanged(long time);

    void onLinkCopied(String link);

    void onLocalBoardSyncFailed(int code);

    void onMemberTyping(BinderMember member, long time);

    /**
     * Unlike the other list callbacks, this one takes a concrete ArrayList, with flags for the
     * load direction and for whether more feeds remain.
     */
    void onMoreFeedsLoaded(ArrayList<Feed> feeds, boolean backward, boolean hasMore);

    void onMoveFilesFailed();

    void onPinChanged(boolean pinned);

    void onPublicViewUrlFailed(int code, String message);

    /**
     * Carries the file, its pages and three URLs; the failure case arrives through
     * onPublicViewUrlFailed with a code and a message.
     */
    void onPublicViewUrlReady(BinderFile file, List<Page> pages, String viewUrl, String pictureUrl, String downloadUrl);

    void onShareLinkFailed(int code, String message);

    /**
     * The success half of a share-link request; onShareLinkFailed reports the failure with a code
     * and a message.
     */
    void onShareLinkReady(Feed feed, String viewUrl, String pictureUrl, String downloadUrl);

    void onUnarchiveFailed(int code, String message);

    void onUnarchived();

    void onUpToDate();

    void onUploadRequestHandled();

    void refreshContent();

    void refreshList();

    void scrollToFeed(Feed feed);

    void setAttachments(List<Attachment> attachments);

    void setMembers(List<BinderMember> members);

    void setSendEnabled(boolean enabled);

    void setSocialSuspended(boolean suspended);

    void setTitle(String title);

    void showBinderHeader(Room room);

    void showBinderStatus(Room room, boolean changed);

    void showFeed(Feed feed);

    void showInboxTip(boolean show);

    void showInviteOptions(View anchor);

    void showLoadingState();

    /**
     * show toggles the indicator and count gives the number it displays.
     */
    void showNewMessageIndicator(boolean show, int count);

    void updateDueDates(List<String> itemIds, boolean refresh);

    void updatePendingCount(int count);

    /**
     * Carries unread and mention counts together, unlike onUnreadChanged, which takes a single
     * count.
     */
    void updateUnreadState(int unread, int mentions);
}

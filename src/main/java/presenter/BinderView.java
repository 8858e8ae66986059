package presenter;

import java.util.ArrayList;

import com.belrazo.binder.ui.vo.EntityVO;

import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Document2;
import app.model.Feed;
import app.model.Flow;
import app.model.Page;
import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;
import app.model.UserBinder;
import app.mvp.BaseView;
import model.CallPeer;

/**
 * The binder (conversation) screen as its presenter (BinderPresenterImpl) and its tabs see it. The
 * presenter's callbacks at the end are the screen's own actions under the names the presenter
 * uses.
 */
public interface BinderView extends BaseView {

    void notifyBinderUpdated();

    void onBinderReady();

    void onBinderUpToDate();

    void notifyFeedNotFound(long sequence);

    void onBinderLoaded();

    void scrollToFeed(Task binderTodo);

    void openFeedItem(BinderFile item);

    void postFeedEvent(Feed feed);

    void finishIfNeeded();

    void openTodo(TodoListItem item);

    void openItemDetail(TodoListItem item, boolean keepKeyboard);

    void openPageDetail(Page page);

    void openItemByType(String type, long sequence);

    void onFlowSelected(Flow flow);

    void switchToTab(int tabIndex);

    void openBinderSettings();

    void shareDocument(Document2 document);

    void refreshFiles();

    void navigateToAudioCall(CallPeer peer);

    void onBackRequested();

    boolean handleBackPress();

    void openSettings(String tab);

    void onTitleChanged(String title);

    void onLoadingChanged(boolean isLoading);

    void onNewCount(int count);

    void onBinderChanged(boolean isLoading);

    void onVisibilityChanged(boolean visible);

    void onRoomChanged(Room room);

    void openTargetBinderAfterCopied(UserBinder binder);

    boolean decorFitsSystemWindows();

    void showOperationFailed();

    void showMoveError();

    void showUnsupported();

    void showActionsTab();

    void showAddButton(String type, boolean show);

    void onStringEvent(String strEvent);

    void onFilterChanged(boolean show);

    void showLoading();

    // ---- the presenter's names ----

    /** The binder was deleted or the user lost access: leave it. */
    default void onBinderGone() {
        onBackRequested();
    }

    default void onEntityNotFound(long sequence) {
        notifyFeedNotFound(sequence);
    }

    default void refreshBinder() {
        notifyBinderUpdated();
    }

    default void refreshHeader() {
        onBinderChanged(false);
    }

    default void refreshOptions() {
        onBinderChanged(false);
    }

    default void clearBinderView() {
        onRoomChanged(null);
    }

    /** The binder is loaded: its tabs show and queued opens run. */
    default void showBinderContent() {
        onBinderLoaded();
        onBinderReady();
    }

    default void setTitle(String title) {
        onTitleChanged(title);
    }

    default void onTitleUpdated(String title) {
        onTitleChanged(title);
    }

    default void setLoadingState(int state) {
        onLoadingChanged(state != 0);
    }

    default void setMemberCount(int count) {
        onNewCount(count);
    }

    default void showContent(Task task) {
        scrollToFeed(task);
    }

    default void showFeed(Feed feed) {
        postFeedEvent(feed);
    }

    default void showFlow(Flow flow) {
        onFlowSelected(flow);
    }

    default void showTodo(TodoListItem todo) {
        openTodo(todo);
    }

    default void showPage(Page page) {
        openPageDetail(page);
    }

    default void showDocument(Document2 document) {
        shareDocument(document);
    }

    default void showFile(BinderFile file) {
        openFeedItem(file);
    }

    default void onStartFailed() {
        showOperationFailed();
    }

    /** A call to this member started: the call screen opens on them. */
    default void onPeerStarted(BinderMember member) {
        if (member != null) {
            navigateToAudioCall(new CallPeer(member.getUserId(), member.getName()));
        }
    }

    default void onInviteFailed(int errorCode, String message) {
        showOperationFailed();
    }

    void setCallButtonVisible(boolean visible);

    void setMeetEnabled(boolean enabled);

    void setMuteState(boolean muted);

    void setBinderOptionsVisible(boolean visible);

    void prepareView();

    void resetSelection(Object item, int position);

    default void showStartingMeet() {
        onLoadingChanged(true);
    }

    default void onMeetStarted(String sessionKey) {
        onLoadingChanged(false);
    }

    /** The inviter may now hand the owner role to one of the new members. */
    void showOwnerDelegateAvailable();

    default void onInviteComplete() {
        refreshBinder();
    }

    /** Whom to call when the conversation has more than one other member. */
    void showCallTargets(ArrayList<EntityVO> members);
}

package com.belrazo.binder.ui.chat;

import app.meet.BinderInteractor;
import app.meet.RemoteApi;
import app.meet.RemoteApi.Member;
import app.meet.RemoteApi.SyncListener;
import app.meet.ResultCallback;
import app.model.BinderMember;
import app.model.Feed;
import app.model.Room;

import java.util.Iterator;
import java.util.List;

/**
 * Of the sync callbacks, only onMemberUpdated is forwarded; the rest are ignored.
 */
public class ChatPresenterImpl2 implements ChatPresenter, SyncListener {
    private ChatView2 view;
    private RemoteApi feedLoader;
    private Room binder;

    @Override
    public void onMemberUpdated(Member member) {
        if (view != null) {
            view.onFeedItemChanged(member);
        }
    }

    @Override
    public void onMembersLoaded(List<BinderMember> members) {

    }

    @Override
    public void onMembersAdded2(List<BinderMember> members) {

    }

    @Override
    public void onMembersRemoved2(List<BinderMember> members) {

    }

    @Override
    public void onMemberJoined(BinderMember member, long joinTime) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onError2(int status, String error) {

    }

    @Override
    public void onWarningCode(int status, String error) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onStateChanged(boolean state) {

    }

    @Override
    public void onHeartbeat() {

    }

    @Override
    public void onSync() {

    }

    @Override
    public void onCount(int count) {

    }

    @Override
    public void onStatus(int status, String msg) {

    }

    @Override
    public void disconnect() {
        if (feedLoader != null) {
            feedLoader.disconnect();
            feedLoader = null;
        }
    }

    @Override
    public void loadFeedItems(Feed feed) {
        // Without a loader from attachView, only the progress indicator is shown.
        if (view != null) {
            view.showProgress();
        }

        if (feedLoader != null) {
            feedLoader.searchUsers(feed, new ResultCallback<List<Member>>() {
                @Override
                public void onSuccess(List<Member> feedItems) {
                    if (feedItems == null || view == null) {
                        return;
                    }
                    // Removing through the iterator avoids the ConcurrentModificationException a
                    // for-each removal would throw. The list is filtered in place.
                    Iterator<Member> iterator = feedItems.iterator();
                    while (iterator.hasNext()) {
                        Member item = iterator.next();
                        if (item.user.isRemoved()) {
                            iterator.remove();
                        }
                    }
                    view.hideProgress();
                    view.showFeeds(feedItems);
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * setBinder must be called first, since the loader and fetchDetails both read binder.
     */
    @Override
    public void attachView(ChatView2 view) {
        this.view = view;
        feedLoader = new BinderInteractor(binder);
        feedLoader.addListener(this);
        feedLoader.fetchDetails(binder.getBinderId(), null);
    }

    @Override
    public void detachView() {
        // The loader stays alive after detaching and is released only by disconnect.
        this.view = null;
    }

    @Override
    public void setBinder(Room binder) {
        this.binder = binder;
    }
}

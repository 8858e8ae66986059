package com.belrazo.binder.ui.chat;

import app.meet.RemoteApi.Member;

import app.mvp.BaseView;

import java.util.List;

/**
 * Receives the full member list and single-member updates.
 */
public interface ChatView2 extends BaseView {
    void showFeeds(List<Member> feedItems);

    void onFeedItemChanged(Member feedItem);
}

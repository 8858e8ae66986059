package com.belrazo.binder.ui.chat;

import app.model.Feed;
import app.model.Room;

import app.mvp.Presenter;

/**
 * Loads the member list for a feed and pushes it to ChatView2.
 */
public interface ChatPresenter extends Presenter<ChatView2, Room> {
    void loadFeedItems(Feed feed);

    /** The conversation the feed belongs to; set before attachView. */
    void setBinder(Room binder);

    /** Releases the feed loader. */
    void disconnect();
}

package app.chatsearch;

import app.core.BinderCollectionListener;
import app.model.UserBinder;
import chatsearch.ChatListPresenter;

/** The timeline presenter: a ChatListPresenter that also hears of the user's conversation list. */
public interface ChatSearchContract extends ChatListPresenter, BinderCollectionListener<UserBinder> {
}

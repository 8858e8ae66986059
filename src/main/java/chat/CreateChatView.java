package chat;

import app.model.UserBinder;

/** The new-chat screen as its presenter sees it: the chat it made, or why it failed. */
public interface CreateChatView {
    void onBinderSelected(UserBinder binder);

    void onError(int errCode, String errMsg);
}

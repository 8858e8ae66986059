/*
 * View callbacks for the conversation card: a failure alert, and posting the created conversation.
 */
package app.conversation;

import app.model.UserBinder;
import app.mvp.BaseView;

public interface StartConversationCardView extends BaseView {
    void showChatUnavailable();

    void postConversationEvent(UserBinder binder);
}

/*
 * Receives a failed rename or upload as code and message, or the resolved conversation.
 */
package app.conversation;

import app.model.UserBinder;
import app.mvp.BaseView;

public interface DuplicateConversationView extends BaseView {

    void showDuplicateError(int errorCode, String message);

    void onDuplicateResolved(UserBinder resolved);
}

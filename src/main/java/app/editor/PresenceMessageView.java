/*
 * View contract for the presence message screen, adding user, empty-state, close and error
 * display.
 */
package app.editor;

import app.clientgroup.ClientGroupView;
import app.model.User;

public interface PresenceMessageView extends ClientGroupView {

    void showUser(User user);

    void showEmptyState();

    void close();

    void showError(int errorCode);

}

/*
 * Presenter contract for listing, searching, adding, saving and deleting presence messages.
 */
package app.editor;

import java.util.List;

import app.mvp.Presenter;

public interface PresenceMessagePresenter extends Presenter<PresenceMessageView, Void> {

    List<PresenceMessage> getMessages();

    void onAddClicked();

    void saveMessage(long userId, long teamId, PresenceMessage message, String id);

    void deleteMessage(PresenceMessage message);

    void onSearch(String query);

}

/*
 * Presenter contract for an OooEditView that lists out-of-office messages and deletes or edits
 * them.
 */
package app.editor;

import java.util.List;

import app.mvp.Presenter;

/**
 * Presenter of OooMessage pickers.
 */
public interface OooListPresenter extends Presenter<OooEditView, Void> {
    List<OooMessage> getOooMessages();
    void deleteMessage(OooMessage message);
    void editMessage(OooMessage message);
}

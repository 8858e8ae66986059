/*
 * Presenter contract that saves one custom presence message and releases its view.
 */
package app.editor;

import app.mvp.Presenter;

public interface CustomPresencePresenter extends Presenter<CustomPresenceView, Void> {

    void saveMessage(int status, String title, String content);

    void destroy();

}

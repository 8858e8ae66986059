/*
 * Callbacks the presenter uses to push progress results, titles, names and signature files to the
 * signee file screen.
 */
package app.binder.signee;

import app.mvp.BaseView;

public interface FileView extends BaseView {

    void showClosed();

    void setPath(String name);

    void showRenamed();

    void showDeleted();

    void showError();

    void showTitle(String title);

    void showSaved();

    void showSignature(String file);
}

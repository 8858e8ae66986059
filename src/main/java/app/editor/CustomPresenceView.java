/*
 * View contract for the custom presence editor's loading state and closing.
 */
package app.editor;

import app.mvp.BaseView;

public interface CustomPresenceView extends BaseView {
    void close();

    void showLoading();

    void hideLoading();
}

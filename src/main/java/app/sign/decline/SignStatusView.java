/*
 * Callbacks the presenter uses to redraw the signee list or report failure.
 */
package app.sign.decline;

import app.mvp.BaseView;

public interface SignStatusView extends BaseView {

    void refreshSignees();

    void showRetryDialog();
}

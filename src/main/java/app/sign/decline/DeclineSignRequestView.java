/*
 * View contract: the presenter's only request is to show the decline confirmation.
 */
package app.sign.decline;

import app.mvp.BaseView;

public interface DeclineSignRequestView extends BaseView {
    void showDeclineConfirmation();
}

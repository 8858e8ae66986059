package app.sign.decline;

import mvp.BaseView;

/**
 * Called back when the sign file changes while a decline is in progress.
 */
public interface DeclineSignRequestView extends BaseView {
    void showDeclineConfirmation();
}

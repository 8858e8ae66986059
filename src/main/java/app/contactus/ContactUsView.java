/*
 * Callbacks the contact-us presenter uses to drive loading, success and error states.
 */
package app.contactus;

import app.mvp.BaseView;

public interface ContactUsView extends BaseView {
    void showSuccess();

    void showError();

    void showLoading();

    void hideLoading();
}

/*
 * Sends the contact form through the GroupApi taken from BinderService when a view attaches. It
 * shows loading first, then reports success or error and hides loading. Each callback checks view
 * for null before using it.
 */
package app.contactus;

import app.meet.ResultCallback;
import app.meet.GroupApi;

import mvp.BasePresenter;

import app.meet.BinderService;

public class ContactUsPresenter extends BasePresenter<ContactUsView, Void> implements ContactUsContract {
    private GroupApi api;

    @Override
    public void attachView(ContactUsView view) {
        super.attachView(view);
        // api is assigned only here, so submit must follow attachView.
        this.api = BinderService.getInstance().getGroupApi();
    }

    @Override
    public void submit(String domain, String email, String name, String message) {
        if (view != null) {
            view.showLoading();
        }
        api.contactUs(domain, email, name, message, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    // Success is shown before hideLoading, so the navigation it starts runs first.
                    view.showSuccess();
                    view.hideLoading();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                if (view != null) {
                    view.showError();
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }
}

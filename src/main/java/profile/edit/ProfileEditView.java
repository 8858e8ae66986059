package profile.edit;

import app.model.Account2;

/** The profile editing screen as its presenter drives it. */
public interface ProfileEditView {

    void showProfile(Account2 user);

    void showProgress();

    void hideProgress();

    void onFinish();

    void showError(int errorCode);
}

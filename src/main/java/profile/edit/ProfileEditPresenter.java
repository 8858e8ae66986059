package profile.edit;

import app.model.Account2;

/** The profile editing presenter: binds the edit screen and saves the changed fields. */
public interface ProfileEditPresenter {

    void attachView(ProfileEditView view);

    /** Name and email, then the three avatar paths (small, medium, large). */
    void saveProfile(String name, String email, String small, String medium, String large);

    Account2 getUser();

    void detachView();

    void release();
}

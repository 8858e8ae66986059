package clientgroup;

import app.mvp.Presenter;
import mvp.ProfileView;

/** Presenter of the signed-in user's profile screen. */
public interface ProfilePresenter extends Presenter<ProfileView, Void> {
    /** The mentions-only notification choice gets the guest wording. */
    boolean isAlternateNotificationLabel();
}

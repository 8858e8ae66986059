package clientgroup;

import app.mvp.Presenter;

/** Presenter of the profile detail screen. */
public interface ProfileDetailPresenter extends Presenter<ProfileDetailView, Void> {

    boolean isNotifySettingAvailable();

    void clearView();
}

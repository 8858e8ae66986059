package clientgroup;

import app.mvp.Presenter;

/** Presenter of the profile detail screen. */
public interface ProfileDetailPresenter extends Presenter<MentionUtils, Void> {

    boolean isNotifySettingAvailable();

    void clearView();
}

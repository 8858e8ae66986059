package invite;

import app.mvp.Presenter;

/** The invite screen's presenter; its view hears the picked contacts. */
public interface InvitePresenter extends Presenter<ContactSelectListener, Void> {
}

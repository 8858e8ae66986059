package mvp;

import app.core.AppContext;
import app.meet.PresenceApi;
import app.meet.PresenceManager;
import app.meet.ResultCallback;
import app.model.Account2;

/** Fills the profile header: the user's details and their own presence, kept current. */
public class ProfileHeaderPresenter {
    private final Account2 user;
    private PresenceManager presenceManager;
    private ProfileView view;
    private PresenceApi.PresenceStatus presence;
    private final PresenceApi.PresenceListener presenceListener = new PresenceApi.PresenceListener() {
        @Override
        public void onPresenceChanged(PresenceApi.PresenceStatus status) {
            showPresence(status);
        }
    };

    public ProfileHeaderPresenter(Account2 user) {
        this.user = user;
    }

    public void setup(Void param) {
        presenceManager = AppContext.getInstance().getPresenceManager();
        presenceManager.addPresenceListener(presenceListener);
    }

    public void onViewCreated(ProfileView view) {
        this.view = view;
        if (view == null || user == null) {
            return;
        }
        view.onStateChanged(user);
        if (presence != null) {
            view.onPresenceChanged(presence, user);
        }
        presenceManager.requestPresence(user, new ResultCallback<PresenceApi.PresenceStatus>() {
            @Override
            public void onSuccess(PresenceApi.PresenceStatus status) {
                showPresence(status);
            }
        });
    }

    private void showPresence(PresenceApi.PresenceStatus status) {
        if (status == null) {
            return;
        }
        presence = status;
        if (view != null) {
            view.onPresenceChanged(status, user);
        }
    }

    public void detachView() {
        view = null;
    }

    public void onDestroy() {
        if (presenceManager != null) {
            presenceManager.removePresenceListener(presenceListener);
        }
    }
}

package clientgroup;

import androidx.annotation.Nullable;

import app.core.AppContext;
import app.meet.PresenceApi.PresenceStatus;
import app.meet.PresenceManager;
import app.meet.ResultCallback;
import app.model.Account2;

/** Keeps the account's last known presence and shows it on the attached view. */
public class CachePresenter {
    private final Account2 account;
    private final PresenceManager presenceManager = AppContext.getInstance().getPresenceManager();
    private PresenceStatus presence;
    private PresenceView view;
    private final PresenceManager.PresenceListener listener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceChanged(@Nullable PresenceStatus status) {
            show(status);
        }
    };

    public CachePresenter(Account2 account) {
        this.account = account;
    }

    public void attachView(PresenceView view) {
        this.view = view;
        if (presence != null) {
            view.updatePresence(presence);
        }
        presenceManager.addPresenceListener(listener);
        if (account != null) {
            presenceManager.requestPresence(account, new ResultCallback<PresenceStatus>() {
                @Override
                public void onSuccess(PresenceStatus status) {
                    show(status);
                }
            });
        }
    }

    private void show(PresenceStatus status) {
        presence = status;
        if (view != null) {
            view.updatePresence(status);
        }
    }

    public void detachView() {
        view = null;
    }

    public void cleanup() {
        presenceManager.removePresenceListener(listener);
        presence = null;
    }
}

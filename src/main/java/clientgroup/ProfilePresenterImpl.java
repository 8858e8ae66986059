package clientgroup;

import java.util.Collections;
import java.util.List;

import app.core.AppContext;
import app.core.CapabilityState;
import app.meet.PresenceApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.User;

/**
 * Shows one person on a ProfileScreen: the user at once, then their presence as the service
 * answers it (again on each refreshPresence), and a settings change whenever the capabilities do.
 */
public class ProfilePresenterImpl {
    private final User user;
    private ProfileScreen view;
    private final CapabilityState.Listener settingsListener = new CapabilityState.Listener() {
        @Override
        public void onUpdated() {
            if (view != null) {
                view.onSettingsChanged();
            }
        }
    };

    public ProfilePresenterImpl(User user) {
        this.user = user;
    }

    public void attachView(ProfileScreen view) {
        this.view = view;
        AppContext.getInstance().getCapabilityState().addListener(settingsListener);
        // The screen reads the person from its own user; showUser's user is the signed-in one, whose
        // account type and password its checks ask about.
        view.showUser(SessionManager.getInstance().getCurrentUser());
        refreshPresence();
    }

    public void refreshPresence() {
        if (user == null || user.getUserId() == null) {
            return;
        }
        AppContext.getInstance().getPresenceManager().query(Collections.singletonList(user.getUserId()),
                new ResultCallback<List<PresenceApi.PresenceStatus>>() {
                    @Override
                    public void onSuccess(List<PresenceApi.PresenceStatus> statuses) {
                        if (view == null || statuses == null) {
                            return;
                        }
                        for (PresenceApi.PresenceStatus status : statuses) {
                            if (user.getUserId().equals(status.getUserId())) {
                                view.showPresenceInfo(status);
                                return;
                            }
                        }
                    }
                });
    }

    public void detachView() {
        AppContext.getInstance().getCapabilityState().removeListener(settingsListener);
        view = null;
    }

    public void destroy() {
        detachView();
    }
}

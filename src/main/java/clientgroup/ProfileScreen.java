package clientgroup;

import app.meet.PresenceApi;
import app.model.User;
import app.model.UserBinder;

/** A person's profile screen as its presenter drives it: who they are, their presence, and a third-party meet to open. */
public interface ProfileScreen {
    void showUser(User user);

    void showPresenceInfo(PresenceApi.PresenceStatus status);

    void onSettingsChanged();

    /** Opens a meet with user run by another service (serviceType, such as SERVICE_ZOOM). */
    void openServiceType(String serviceType, UserBinder binder, User user);
}

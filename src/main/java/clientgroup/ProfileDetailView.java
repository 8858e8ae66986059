package clientgroup;

import androidx.annotation.NonNull;

import app.meet.PresenceApi.PresenceStatus;
import app.model.Account2;

/** The profile detail screen as its presenter sees it. */
public interface ProfileDetailView {

    void showProfile(@NonNull Account2 account);

    void showPresence(@NonNull PresenceStatus status, @NonNull Account2 account);
}

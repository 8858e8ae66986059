package app.flows;

import app.meet.SessionManager;
import app.model.UserRelation;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in client's team (the people the client is related to), for the client profile's
 * team row. Not the sign-in pages' presenter of the same name (com.belrazo.mepwl.login): this one
 * loads the team into badges and tells a BadgeListener.
 */
public class SignupPresenter {
    private final List<Badge> badges = new ArrayList<>();
    private BadgeListener listener;

    /** Sets the presenter up: reads the team once. */
    public void setOwner(Void data) {
        load();
    }

    /** Binds the listener and hands it the team, read again. */
    public void attach(BadgeListener listener) {
        this.listener = listener;
        listener.onStarted();
        load();
        listener.onBadgesChanged(new ArrayList<>(badges));
        if (badges.isEmpty()) {
            listener.onEmpty();
        }
        listener.onLoaded();
    }

    public void detach() {
        listener = null;
    }

    public void destroy() {
        badges.clear();
        if (listener != null) {
            listener.onCleared();
        }
        listener = null;
    }

    /** How many people the team has. */
    public int getBadgeCount() {
        return badges.size();
    }

    /** True once the team has anyone in it. */
    public boolean isSearchActive() {
        return !badges.isEmpty();
    }

    private void load() {
        badges.clear();
        for (UserRelation relation : SessionManager.getInstance().getContacts()) {
            badges.add(new Badge(relation));
        }
    }
}

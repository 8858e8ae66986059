package app.data;

import app.core.AppContext;
import app.core.UserBinderManager;
import app.meet.SessionManager;
import app.model.UserRelation;

/** The signed-in user's data, reached from one place. */
public final class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public UserBinderManager getBinderManager() {
        return AppContext.getInstance().getBinderManager();
    }

    /** The signed-in user's contacts. */
    public Roster getRoster() {
        return new Roster();
    }

    public static final class Roster {
        /** The contact with that user id, or null when the user is not a contact. */
        public UserRelation getMember(String userId) {
            if (userId == null) {
                return null;
            }
            for (UserRelation r : SessionManager.getInstance().getContacts()) {
                if (userId.equals(r.getUserId())) {
                    return r;
                }
            }
            return null;
        }
    }
}

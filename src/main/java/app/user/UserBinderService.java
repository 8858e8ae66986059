package app.user;

import app.core.AppContext;
import app.core.UserBinderManager;

/** The signed-in user's conversations, as rows that name a conversation look them up. */
public final class UserBinderService {
    private static final UserBinderService INSTANCE = new UserBinderService();

    private UserBinderService() {
    }

    public static UserBinderService getInstance() {
        return INSTANCE;
    }

    /** The user's conversations of the session in use now. */
    public UserBinderManager getBinderManager() {
        return AppContext.getInstance().getBinderManager();
    }
}

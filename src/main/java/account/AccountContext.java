package account;

import app.meet.SessionManager;
import app.model.Group2;

/** The signed-in account as screens ask about it: the current user and their org. */
public final class AccountContext {
    private static final AccountContext INSTANCE = new AccountContext();

    public static AccountContext getInstance() {
        return INSTANCE;
    }

    public CurrentUser getCurrentUser() {
        return new CurrentUser();
    }

    /** The signed-in user. */
    public static final class CurrentUser {
        public Group2 getOrg() {
            return SessionManager.getInstance().getOrg();
        }

        public String getUserId() {
            return SessionManager.getInstance().getCurrentUser().getUserId();
        }
    }
}

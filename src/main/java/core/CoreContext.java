package core;

import app.core.AppContext;
import app.core.UserBinderManager;
import app.flow2.BoardPrivileges;
import app.meet.SessionManager;
import app.model.MembershipManager;

/** The shared pieces the chat screen reaches: relations, the user's conversations, the session. */
public final class CoreContext {
    private static final CoreContext INSTANCE = new CoreContext();
    private final MembershipManager membershipManager = new MembershipManager();

    public static CoreContext getInstance() {
        return INSTANCE;
    }

    public MembershipManager getMembershipManager() {
        return membershipManager;
    }

    public UserBinderManager getUserBinders() {
        return AppContext.getInstance().getBinderManager();
    }

    public SessionManager getSessionContext() {
        return SessionManager.getInstance();
    }

    /** The signed-in user's own privileges, or null when the account sets none (then all is allowed). */
    public BoardPrivileges getPermission() {
        long bits = SessionManager.getInstance().getMyself().getLong("privileges");
        return bits == 0 ? null : new BoardPrivileges(bits);
    }
}

package app.core;

import app.meet.SessionManager;

/** The signed-in client as the profile screens reach it. */
public final class ClientManager {
    private static final ClientManager INSTANCE = new ClientManager();

    public static ClientManager getInstance() {
        return INSTANCE;
    }

    public SessionManager getUserContext() {
        return AppContext.getInstance().getUserContext();
    }
}

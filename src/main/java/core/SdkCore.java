package core;

import app.meet.SessionManager;

/** The core the app is built on: the signed-in session. */
public class SdkCore {
    private static final SdkCore INSTANCE = new SdkCore();

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public SessionManager getSession() {
        return SessionManager.getInstance();
    }
}

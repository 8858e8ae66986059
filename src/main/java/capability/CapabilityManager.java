package capability;

import app.core.AppContext;

/** The signed-in user's capabilities; they are kept by AppContext (getCapabilities). */
public final class CapabilityManager {
    private CapabilityManager() {
    }

    public static AppContext getInstance() {
        return AppContext.getInstance();
    }
}

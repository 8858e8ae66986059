package sdk;

import app.meet.SessionManager;
import app.model.Group2;
import config.AppConfig;

/** Entry to the app's configuration and the signed-in user's org settings. */
public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public AppConfig getAppConfig() {
        return AppConfig.getInstance();
    }

    public SdkManager getUserManager() {
        return this;
    }

    public Group2 getOrgSettings() {
        return SessionManager.getInstance().getOrg();
    }
}

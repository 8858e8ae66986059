package mode;

import app.config.FeatureKeys;
import feature.FeatureManager;

/** The app's build mode. M0 is the single-account mode: logging out ends any live meet first. */
public final class AppMode {
    private AppMode() {
    }

    public static boolean isM0() {
        return FeatureManager.getInstance().isEnabled(FeatureKeys.APP_MODE_M0);
    }
}

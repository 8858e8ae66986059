package feature;

import app.config.FeatureFlags;

/** The switches of optional features (FeatureKeys names them), as FeatureFlags holds them. */
public final class FeatureManager {

    private static final FeatureManager INSTANCE = new FeatureManager();

    private FeatureManager() {
    }

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public static FeatureManager get() {
        return INSTANCE;
    }

    public boolean isEnabled(int featureKey) {
        return FeatureFlags.getInstance().isEnabled(featureKey);
    }
}

package config;

import app.resources.ResourceFlags;

/** The white-label shell's feature switches (bool resources such as sso_using_embed). */
public final class ExtFeatureFlags {
    private static final ExtFeatureFlags INSTANCE = new ExtFeatureFlags();

    private ExtFeatureFlags() {
    }

    public static ExtFeatureFlags getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(int boolResId) {
        return ResourceFlags.getInstance().getBoolean(boolResId);
    }
}

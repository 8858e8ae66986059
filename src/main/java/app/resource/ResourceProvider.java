package app.resource;

import app.resources.ResourceFlags;

/** Reads the build's resource switches for code outside a Context (same values as ResourceFlags). */
public final class ResourceProvider {
    private static final ResourceProvider INSTANCE = new ResourceProvider();

    private ResourceProvider() {
    }

    public static ResourceProvider getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(int boolResId) {
        return ResourceFlags.getInstance().getBoolean(boolResId);
    }
}

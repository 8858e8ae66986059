package app.resources;

import android.content.res.Resources;

import base.ApplicationProvider;

/**
 * Feature switches kept as bool resources (res/values/bools*.xml): a build turns a feature on or
 * off by its resource value. An id that is not a bool resource reads false.
 */
public final class ResourceFlags {
    private static final ResourceFlags INSTANCE = new ResourceFlags();

    private ResourceFlags() {
    }

    public static ResourceFlags getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(int boolResId) {
        try {
            return ApplicationProvider.getContext().getResources().getBoolean(boolResId);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public boolean isEnabled(int boolResId) {
        return getBoolean(boolResId);
    }
}

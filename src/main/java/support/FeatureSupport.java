package support;

import app.config.FeatureFlags;
import app.config.FeatureFlags2;

/**
 * Whether this build reorders a file's pages inline (dragging thumbnails in the page strip), a
 * switch of the build's feature flags (bool PAGE_REORDER_INLINE); when it does, the separate
 * rearrange screen is not offered.
 */
public final class FeatureSupport {
    private FeatureSupport() {
    }

    public static boolean isSupported() {
        return FeatureFlags.getInstance().isEnabled(FeatureFlags2.PAGE_REORDER_INLINE);
    }
}

package settings;

import app.core.AppContext;

/** What may be shared into the app from other apps, by the signed-in user's org settings. */
public final class ShareConfig {
    private ShareConfig() {
    }

    /** Files (not only text) may be shared in, unless the org turns it off. */
    public static boolean isFileShareEnabled() {
        return AppContext.get().getSettings().isFileShareEnabled();
    }
}

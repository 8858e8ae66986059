package branding;

import java.io.File;

import app.core.AppContext;

/** The org's branding art kept on the device; the default conversation cover. */
public final class BrandingManager {
    private static final BrandingManager INSTANCE = new BrandingManager();

    public static BrandingManager getInstance() {
        return INSTANCE;
    }

    /** Where the org's default conversation cover is kept once fetched. */
    public String getBinderCoverPath() {
        return new File(AppContext.getTempDir(), "branding_binder_cover.png").getPath();
    }
}

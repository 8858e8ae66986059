package branding;

import android.text.TextUtils;

import app.core.ClientFactory;
import app.meet.SessionController;
import app.meet.SessionManager;

/**
 * The org's branding as pages shown or exported use it: whether pages carry a watermark, and the
 * org's own watermark image (read from the org's settings through the core client).
 */
public final class BrandingConfig {
    private static final BrandingConfig INSTANCE = new BrandingConfig();

    public static BrandingConfig getInstance() {
        return INSTANCE;
    }

    private BrandingConfig() {
    }

    private static String orgId() {
        SessionController session = SessionManager.getInstance();
        return session == null ? null : session.getTag();
    }

    public boolean isWatermarkEnabled() {
        String org = orgId();
        return org != null && ClientFactory.getApiClient().getBooleanProperty(org, "", "branding_enable_water_mark");
    }

    public boolean hasCustomWatermark() {
        return !TextUtils.isEmpty(getWatermarkPath());
    }

    /** The local path of the org's watermark image, or "" when it has none. */
    public String getWatermarkPath() {
        String org = orgId();
        return org == null ? "" : ClientFactory.getApiClient().getStringProperty(org, "", "branding_water_mark_path");
    }
}

package app.branding;

import android.text.TextUtils;

import app.meet.BrandingSourceImpl;
import app.model.BinderEntity;

/**
 * The org's colored rectangle logo (its main branding logo) as a local file: the path once it was
 * fetched, and fetching it from the org's branding.
 */
public final class LogoCache {
    private static final String COLORED_RECT_LOGO = "branding_main_color_rectangle_logo_left_path";
    private static final LogoCache INSTANCE = new LogoCache();

    private final BrandingSourceImpl branding = new BrandingSourceImpl();
    private String coloredRectLogoPath;

    private LogoCache() {
    }

    public static LogoCache getInstance() {
        return INSTANCE;
    }

    /** The local file of the logo, null until it was fetched. */
    public String getColoredRectLogoPath() {
        if (TextUtils.isEmpty(coloredRectLogoPath)) {
            coloredRectLogoPath = branding.getBrandingPath(COLORED_RECT_LOGO);
        }
        return coloredRectLogoPath;
    }

    /** Fetches the logo; the callback hears its local path, or the failure. */
    public void downloadColoredRectMainLogo(final BinderEntity.DownloadCallback callback) {
        branding.downloadBranding(COLORED_RECT_LOGO, new BinderEntity.DownloadCallback() {
            @Override
            public void onCompleted(String id, String path) {
                coloredRectLogoPath = path;
                callback.onDownloadSucceeded(id, path);
            }

            @Override
            public void onFailed(String id, int code, String message) {
                callback.onDownloadFailed(id, code, message);
            }
        });
    }
}

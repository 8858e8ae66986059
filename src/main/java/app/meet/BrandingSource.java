/*
 * Declares where an organization's branding comes from: each getter returns a stored path for one
 * logo or image, and each download method fetches an asset and reports through an
 * Item.DownloadCallback. getInt and getString read organization settings by key with a fallback
 * value, and reset drops whatever the implementation caches.
 */
package app.meet;

import app.model.Item;

public interface BrandingSource {

    void downloadColorRectangleLeftLogo(Item.DownloadCallback callback);

    void reset();

    String getBinderCoverPath();

    String getWhiteSquareLogoPath();

    void downloadWhiteSquareLogo(Item.DownloadCallback callback);

    String getWhiteRectangleLogoPath();

    void downloadWhiteRectangleLogo(Item.DownloadCallback callback);

    String getColorRectangleLeftLogoPath();

    boolean isBrandLogoHidden();

    String getDefaultProjectHeadImagePath();

    void downloadColorSquareLogo(Item.DownloadCallback callback);

    String getRecordWatermarkPath();

    String getPoweredByLogoPath();

    String getColorSquareLogoPath();

    void downloadColorRectangleLogo(Item.DownloadCallback callback);

    void downloadPoweredByLogo(Item.DownloadCallback callback);

    void downloadDefaultProjectHeadImage(Item.DownloadCallback callback);

    int getInt(String property, int defaultInt);

    String getString(String resolution, String defaultValue);
}

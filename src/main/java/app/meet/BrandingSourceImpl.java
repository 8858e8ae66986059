/*
 * Serves organization branding and settings through the API client from the factory, keyed by the
 * org id that the current session reports as its tag. Path getters read one string property of the
 * org from the client. Download methods send a RETRIEVE_PROPERTY request for one property and hand
 * the reply to a LoadCallback that wraps the caller's callback. getInt and getString read a JSON
 * snapshot of the session taken on first use and kept until reset or close clears it, so later
 * session changes show only after a reset.
 */
package app.meet;

import com.belrazo.util.Log;

import app.model.Item;
import app.util.StringUtils;
import app.core.ClientFactory;
import app.callback.LoadCallback;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.text.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BrandingSourceImpl implements BrandingSource {
    private static final String TAG = "i2";

    /**
     * Lazily filled snapshot of the session; null means not read yet. It stays null if no session
     * existed at the first read, so the next read tries again.
     */
    private JSONObject settings;

    private final ApiClient client;

    public BrandingSourceImpl() {
        // The null checks in requestProperty and getOrgSettings treat a missing client as nothing
        // to do.
        client = ClientFactory.getApiClient();
    }

    /**
     * get the current org id
     *
     * @return the org id
     */
    private String getOrgId() {
        // Stays null when there is no session; callers test it with isEmpty, so null and empty are
        // handled alike.
        String orgId = null;
        final SessionController session = SessionManager.getInstance();
        if (session != null) {
            orgId = session.getTag();
        }
        return orgId;
    }

    /**
     * With no client this returns a fresh empty object, so getInt and getString fall back to their
     * defaults. Otherwise it returns the cached snapshot, which is null when no session was
     * available.
     */
    private JSONObject getOrgSettings() {
        if (client == null) {
            return new JSONObject();
        }

        if (settings == null) {
            final SessionController session =
                    SessionManager.getInstance();
            if (session != null) {
                settings = session.toJson();
            }
        }
        return settings;
    }

    @Override
    public int getInt(final String property, final int defaultInt) {
        JSONObject json = getOrgSettings();
        if (json != null) {
            // optInt also yields the default when the key is absent or not a number, e.g.
            // getInt("x", 5) returns 5 when "x" is missing.
            return json.optInt(property, defaultInt);
        }
        return defaultInt;
    }

    @Override
    public boolean isBrandLogoHidden() {
        // False unless an org id is known.
        boolean ret = false;

        String orgId = getOrgId();
        if (!StringUtils.isEmpty(orgId)) {
            // Reads the org's hide-logo boolean property, with the same empty second argument the
            // path getters pass.
            ret = client.getBooleanProperty(orgId, "", "org_is_hide_belrazo_logo");
        }
        return ret;
    }

    @Override
    public String getString(final String resolution, final String defaultValue) {
        JSONObject json = getOrgSettings();
        if (json != null) {
            // As with getInt, an absent key gives back defaultValue.
            return json.optString(resolution, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Fetches one branding property of the current org. A new random request id is made for each
     * call. With no org id, nothing is sent and a non-null callback fails at once with code -1 and
     * empty strings. A null callback then makes the call a no-op.
     */
    public void downloadBranding(final String ctype, final Item.DownloadCallback callback) {
        String orgId = getOrgId();
        String rid = UUID.randomUUID().toString();
        if (!StringUtil.isEmpty(orgId)) {
            requestProperty(ctype, rid, orgId, new LoadCallback(ctype, callback));
        } else if (callback != null) {
            Log.w(TAG, "downloadMainLogo: org id is empty!!");
            callback.onFailed("", -1, "");
        }
    }

    /**
     * Returns null for an empty org id, otherwise the client's string property for the org. No
     * request is sent.
     */
    public String getBrandingPath(final String name) {
        final String orgId = getOrgId();
        if (StringUtil.isEmpty(orgId)) {
            return null;
        }
        return client.getStringProperty(orgId, "", name);
    }

    /**
     * Asks for the single property key as a one-element list. The request is marked as having a
     * callback only when one is given. Without a client nothing is sent, so the callback never
     * fires.
     */
    protected void requestProperty(final String key, final String rid, final String orgId, final ApiClient.ResponseCallback callback) {
        if (client == null) {
            return;
        }

        final ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(rid);
        req.setObjectId(orgId);
        final List<String> list = Arrays.asList(key);
        req.addParam("properties", list);
        if (callback != null) {
            req.setHasCallback(true);
        }
        client.send(req, callback);
    }

    @Override
    public void reset() {
        // The next getInt or getString re-reads the session snapshot.
        settings = null;
    }

    /**
     * Where a download method has a path getter, both use the same property key, e.g. this method
     * and getColorRectangleLeftLogoPath. A renamed key must change in both.
     */
    @Override
    public void downloadColorRectangleLeftLogo(final Item.DownloadCallback callback) {
        downloadBranding("branding_main_color_rectangle_logo_left_path", callback);
    }

    @Override
    public String getBinderCoverPath() {
        // Unlike the getters built on getBrandingPath, this passes the org id to the client
        // without the empty check.
        return client.getStringProperty(getOrgId(), "", "branding_binder_cover_path");
    }

    @Override
    public String getWhiteSquareLogoPath() {
        return getBrandingPath("branding_main_white_square_logo_path");
    }

    @Override
    public void downloadWhiteSquareLogo(final Item.DownloadCallback callback) {
        downloadBranding("branding_main_white_square_logo_path", callback);
    }

    @Override
    public String getWhiteRectangleLogoPath() {
        return getBrandingPath("branding_main_white_rectangle_logo_path");
    }

    @Override
    public void downloadWhiteRectangleLogo(final Item.DownloadCallback callback) {
        downloadBranding("branding_main_white_rectangle_logo_path", callback);
    }

    @Override
    public String getColorRectangleLeftLogoPath() {
        return getBrandingPath("branding_main_color_rectangle_logo_left_path");
    }

    @Override
    public String getDefaultProjectHeadImagePath() {
        return getBrandingPath("branding_default_project_head_img_path");
    }

    @Override
    public void downloadColorSquareLogo(final Item.DownloadCallback callback) {
        downloadBranding("branding_main_color_square_logo_path", callback);
    }

    @Override
    public String getRecordWatermarkPath() {
        // Like getBinderCoverPath, this reads the property without the empty org id check.
        return client.getStringProperty(getOrgId(), "", "branding_record_water_mark_path");
    }

    @Override
    public String getPoweredByLogoPath() {
        return getBrandingPath("branding_white_powerby_logo_path");
    }

    @Override
    public String getColorSquareLogoPath() {
        return getBrandingPath("branding_main_color_square_logo_path");
    }

    @Override
    public void downloadColorRectangleLogo(final Item.DownloadCallback callback) {
        downloadBranding("branding_main_color_rectangle_logo_path", callback);
    }

    @Override
    public void downloadPoweredByLogo(final Item.DownloadCallback callback) {
        downloadBranding("branding_white_powerby_logo_path", callback);
    }

    @Override
    public void downloadDefaultProjectHeadImage(final Item.DownloadCallback callback) {
        downloadBranding("branding_default_project_head_img_path", callback);
    }

    /** Drops the cached org settings; the source can be used again afterwards. */
    public void close() {
        // Same effect as reset.
        reset();
    }
}

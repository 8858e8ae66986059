/*
 * Converts SsoOption values to and from a JSON array of entries with title, url and type, and
 * answers whether SSO is configured, enabled, or was used to sign in. The type field takes the
 * three constants below. parseSsoOptions reads the form that toJson writes, so an identity
 * provider shared by both sides, written as one type-3 entry, is read back into both the internal
 * and the client fields.
 */
package app.links;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.AppGlobals;
import app.model.SsoOption;

import app.core.AppContext;

import tl.LocalSsoStore;

import app.config.FeatureFlags;
import app.util.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cf.FeatureUtils;

public class SsoHelper {
    /* Sso option type */
    public static final int SSO_OPTION_INTERNAL_ONLY = 2; // only internal
    public static final int SSO_OPTION_CLIENT_ONLY = 1; // only client
    /**
     * Written by toJson when the internal and client names match; parseSsoOptions applies it to
     * both sides.
     */
    public static final int SSO_OPTION_INTERNAL_CLIENT = 3; // both internal and client

    /* Sso option JSON format */
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";
    private static final String KEY_TYPE = "type";

    /**
     * When both names are equal and non-empty, writes one type-3 entry using the internal id as
     * its url. Otherwise it writes a type-2 entry if the internal id is non-empty, then a type-1
     * entry if the client id is non-empty. With neither id the result is "[]". A null argument
     * throws inside the try, which also yields "[]".
     */
    public static String toJson(SsoOption ssoOptions) {
        JSONArray jSsoOptions = new JSONArray();
        try {
            if (!TextUtils.isEmpty(ssoOptions.internalIdpName) && ssoOptions.internalIdpName.equals(ssoOptions.clientIdpName)) {
                JSONObject jo = new JSONObject();
                jo.put(KEY_TITLE, ssoOptions.internalIdpName);
                jo.put(KEY_URL, ssoOptions.internalIdpId);
                jo.put(KEY_TYPE, SSO_OPTION_INTERNAL_CLIENT);
                jSsoOptions.put(jo);
            } else {
                if (!TextUtils.isEmpty(ssoOptions.internalIdpId)) {
                    JSONObject jo = new JSONObject();
                    jo.put(KEY_TITLE, ssoOptions.internalIdpName);
                    jo.put(KEY_URL, ssoOptions.internalIdpId);
                    jo.put(KEY_TYPE, SSO_OPTION_INTERNAL_ONLY);
                    jSsoOptions.put(jo);
                }

                if (!TextUtils.isEmpty(ssoOptions.clientIdpId)) {
                    JSONObject jo = new JSONObject();
                    jo.put(KEY_TITLE, ssoOptions.clientIdpName);
                    jo.put(KEY_URL, ssoOptions.clientIdpId);
                    jo.put(KEY_TYPE, SSO_OPTION_CLIENT_ONLY);
                    jSsoOptions.put(jo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jSsoOptions.toString();
    }

    public static boolean hasSsoConfig() {
        // Only the client identity provider id is checked: in client builds from the interactor's
        // current SSO option, otherwise from the locally stored options.
        if (FeatureUtils.isClientBuild()) {
            // For client app, check the client SSO.
            return !TextUtils.isEmpty(AppContext.getInstance().getUserBinderInteractor().getSsoOption().clientIdpId);
        } else {
            SsoOption ssoOptions = LocalSsoStore.readLocalSsoOptions();
            Log.i("SSOHelper", "readLocalSsoOptions(), {}", ssoOptions);
            return !TextUtils.isEmpty(ssoOptions.clientIdpId);
        }
    }

    /** Whether the user signed in through single sign-on (cleared again on sign-out). */
    public static boolean isSsoLogin() {
        return Preferences.getBoolean(AppGlobals.getAppContext(), "tag_sso_login", false);
    }

    public static boolean isSsoEnabled() {
        String packageName = AppGlobals.getAppContext().getPackageName();
        String ssoFlagName = "enable_sso";
        // getIdentifier returns 0 when no bool resource named enable_sso exists, so the feature
        // flag is consulted only when that resource is present. Client builds count as enabled
        // regardless.
        int ssoFlagResId = AppGlobals.getAppContext().getResources().getIdentifier(ssoFlagName, "bool", packageName);
        boolean ssoFlagEnabled = (ssoFlagResId != 0) && FeatureFlags.getInstance().isEnabled(ssoFlagResId);

        return FeatureUtils.isClientBuild() || ssoFlagEnabled;
    }

    /**
     * <p>Parse the SSO options from a JSON array of objects with "title", "url" and "type".</p>
     *
     * @param ssoOptionJson The string of JSON array
     * @param updateTime    The SSO option provisioned time.
     * @return The parsed SSO option, or an empty one if the JSON is empty or invalid.
     */
    public static SsoOption parseSsoOptions(String ssoOptionJson, long updateTime) {
        if (!TextUtils.isEmpty(ssoOptionJson)) {
            try {
                JSONArray ssoOptionArray = new JSONArray(ssoOptionJson);
                String clientIdpId = null, clientIdpName = null;
                String internalIdpId = null, internalIdpName = null;

                // Entries are applied in order, so a later entry of the same type overwrites an
                // earlier one. Example: entries of type 2 titled A and type 1 titled B give
                // internal A and client B.
                for (int i = 0; i < ssoOptionArray.length(); ++i) {
                    JSONObject option = ssoOptionArray.getJSONObject(i);

                    String title = option.optString(KEY_TITLE, null);
                    String url = option.optString(KEY_URL, null);
                    // A missing type becomes 0 and, like any unknown type, falls to the default
                    // case and is ignored.
                    int type = option.optInt(KEY_TYPE, 0);
                    switch (type) {
                        case SSO_OPTION_CLIENT_ONLY:
                            clientIdpName = title;
                            clientIdpId = url;
                            break;
                        case SSO_OPTION_INTERNAL_ONLY:
                            internalIdpName = title;
                            internalIdpId = url;
                            break;
                        case SSO_OPTION_INTERNAL_CLIENT:
                            internalIdpName = title;
                            internalIdpId = url;
                            clientIdpName = title;
                            clientIdpId = url;
                            break;
                        default:
                            break;
                    }
                }

                return new SsoOption(internalIdpName, internalIdpId, clientIdpName, clientIdpId, updateTime);

            } catch (JSONException e) {
                // Invalid JSON, or an element that is not an object, ends up at the empty
                // SsoOption below, and the given updateTime is not passed on.
                e.printStackTrace();
            }
        }

        return new SsoOption();
    }

}

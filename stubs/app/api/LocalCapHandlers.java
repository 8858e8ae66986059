// Stand-in for the service's server (part of LocalService): a user's plan limits; the console's
// plan and sign-in settings.
package app.api;

import java.util.LinkedHashMap;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): the plan
 * limits of a user (GET_USER_CAP answers them as user_cap). setPlan stands in for the org admin's
 * console, where a plan's limits are set; a user without a plan has no limits. setOrgCap, setSso
 * and setTwoFactor stand in for the console's settings of a portal and of a user.
 */
public final class LocalCapHandlers {
    private LocalCapHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("GET_USER_CAP", (svc, c) -> {
            Object plan = svc.obj(c.userId).props.get("user_cap");
            Map<String, Object> caps = plan instanceof Map ? new LinkedHashMap<>((Map<String, Object>) plan) : new LinkedHashMap<>();
            return ApiResponse.success(new ResponseData().put("user_cap", new ResponseData(caps)));
        });
    }

    /** The org admin's console making a member of the org a client (user type 100). */
    public static void makeClient(LocalService s, String userId) {
        s.obj(userId).props.put("user_type", 100L);
    }

    /** The plan limits of the user (board_users_max, user_cloud_max, client_allowed_file_types ...). */
    public static void setPlan(LocalService s, String userId, Map<String, Object> caps) {
        s.obj(userId).props.put("user_cap", new LinkedHashMap<>(caps));
    }

    /** One of the org's capabilities (its group_caps, e.g. enable_delete_account). */
    public static void setOrgCap(LocalService s, String orgId, String key, Object value) {
        Object caps = s.obj(orgId).props.get("group_caps");
        try {
            JSONObject json = caps == null ? new JSONObject() : new JSONObject(caps.toString());
            s.obj(orgId).props.put("group_caps", json.put(key, value).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Two-factor sign-in of the user: a password sign-in then needs a code sent to the email or phone. */
    public static void setTwoFactor(LocalService s, String userId, boolean on) {
        s.obj(userId).props.put("two_factor", on);
    }

    /** The portal's identity provider (its org's idp_id and idp_name): its people sign in through it. */
    public static void setSso(LocalService s, String orgId, String idpId, String idpName) {
        s.obj(orgId).props.put("idp_id", idpId);
        s.obj(orgId).props.put("idp_name", idpName);
    }
}

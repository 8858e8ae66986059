// Stand-in for the org admin's console of the service (a web page).
package app.api;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the org admin's console of the service (a web page that can't be had here): what
 * an admin sets on an org and its users. Tests and runs call it; nothing in the app does.
 */
public final class LocalOrgConsole {
    private LocalOrgConsole() {
    }

    /** Sets an org tag (group_tags, such as OrgConfig_Enable_Customize_Link = "1") of the user's org. */
    public static void setOrgTag(LocalService s, String userId, String name, Object value) {
        String orgId = String.valueOf(s.readProperty(userId, "", "org_id"));
        Object old = s.readProperty(orgId, "", "group_tags");
        try {
            JSONObject tags = new JSONObject(old == null ? "{}" : old.toString());
            s.obj(orgId).props.put("group_tags", tags.put(name, value).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.pushObject(orgId);
    }

    /** Turns board owner delegates on or off for the user's org (its group_cap): then a member's invitations wait for the owner's approval. */
    public static void setBoardOwnerDelegate(LocalService s, String userId, boolean on) {
        String orgId = String.valueOf(s.readProperty(userId, "", "org_id"));
        Map<String, Object> cap = new LinkedHashMap<>();
        cap.put("has_board_owner_delegate", on);
        s.obj(orgId).props.put("group_cap", cap);
        s.pushObject(orgId);
    }

    /** Sets the settings of the user's org (meet_enabled, server_config's meet_service_type ...). */
    public static void setOrgSettings(LocalService s, String userId, JSONObject settings) {
        String orgId = String.valueOf(s.readProperty(userId, "", "org_id"));
        s.obj(orgId).props.put("settings", settings.toString());
        s.pushObject(orgId);
    }

    /** Makes the user a service account (user type 120), as the console's account type does. */
    public static void makeServiceAccount(LocalService s, String userId) {
        s.obj(userId).props.put("user_type", 120L);
        s.pushObject(userId);
    }

    /** Issues the user's business-card QR token (read back by QUERY_QR_TOKEN) and returns it. */
    public static String issueQrToken(LocalService s, String userId) {
        String token = LocalService.newId();
        s.obj(userId).props.put("qr_token", token);
        return token;
    }
}

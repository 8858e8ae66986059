package app.api;

import java.util.LinkedHashMap;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): the plan
 * limits of a user (GET_USER_CAP answers them as user_cap). setPlan stands in for the org admin's
 * console, where a plan's limits are set; a user without a plan has no limits.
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

    /** The org admin's console making a member of the org a client (user type 120). */
    public static void makeClient(LocalService s, String userId) {
        s.obj(userId).props.put("user_type", 120L);
    }

    /** The plan limits of the user (board_users_max, user_cloud_max, client_allowed_file_types ...). */
    public static void setPlan(LocalService s, String userId, Map<String, Object> caps) {
        s.obj(userId).props.put("user_cap", new LinkedHashMap<>(caps));
    }
}

package app.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): each
 * user's notification list, kept in the user object's "notifications". notify adds one for a
 * user (other handlers call it when something concerns that user); the client dismisses one, or
 * marks all read up to a time.
 */
final class LocalNotificationHandlers {

    private LocalNotificationHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("USER_DISMISS_NOTIFICATION", LocalNotificationHandlers::dismiss);
        s.register("USER_CONFIRM_NOTIFICATIONS", LocalNotificationHandlers::confirm);
    }

    /**
     * Adds a notification for a user: type (such as "TASM" a to-do assigned), the board, the item
     * concerned and the message parameters.
     */
    static String notify(LocalService svc, String userId, String type, String boardId, String itemId,
                         List<String> params, Map<String, Object> extra) {
        if (svc.obj(userId) == null) return null;
        String id = LocalService.newId();
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("type", type);
        if (boardId != null) {
            v.put("board_id", boardId);
            v.put("binder_id", boardId);
        }
        if (itemId != null) v.put("item_id", itemId);
        if (params != null) v.put("params", params);
        v.put("is_read", false);
        v.put("is_dismissed", false);
        if (extra != null) v.putAll(extra);
        svc.addItem(userId, "notifications", id, v);
        return id;
    }

    private static ApiResponse dismiss(LocalService svc, LocalService.Call c) {
        String id = c.request.getItemId();
        if (id == null || id.isEmpty()) id = c.str("id");
        if (svc.item(c.userId, id) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such notification");
        svc.removeItem(c.userId, "notifications", id);
        return ApiResponse.success(new ResponseData());
    }

    private static ApiResponse confirm(LocalService svc, LocalService.Call c) {
        long upTo = c.request.getLongParam("timestamp", Long.MAX_VALUE);
        int count = 0;
        for (Map<String, Object> n : svc.items(c.userId, "notifications")) {
            Object created = n.get("created_time");
            long t = created instanceof Number ? ((Number) created).longValue() : 0;
            if (t <= upTo && !Boolean.TRUE.equals(n.get("is_read"))) {
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("is_read", true);
                svc.updateItem(c.userId, "notifications", String.valueOf(n.get("id")), v);
                count++;
            }
        }
        return ApiResponse.success(new ResponseData().put("count", count));
    }
}

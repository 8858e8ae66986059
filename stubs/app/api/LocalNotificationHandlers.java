// Stand-in for the service's server (part of LocalService): each user's notification list.
package app.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): each
 * user's notification list, kept in the user object's "notifications". notify adds one for a
 * user (other handlers call it when something concerns that user); the client dismisses one, or
 * clears all up to a time (confirm).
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

    /**
     * Called when a to-do ("TASM", assigned to you) or a message ("MBM", you were mentioned) is
     * created: each user it names, other than its author, is notified, with the author's name
     * and the board's name as the message parameters.
     */
    static void onItemCreated(LocalService svc, LocalService.Call c, String boardId, String itemId,
                              String type, Map<String, Object> values) {
        Set<String> users = new LinkedHashSet<>();
        Object mentioned = values.get("mentioned_user_ids");
        if (mentioned instanceof Collection) {
            for (Object u : (Collection<?>) mentioned) users.add(String.valueOf(u));
        }
        Object assignee = values.get("assignee");
        if (assignee != null) users.add(String.valueOf(assignee));
        users.remove(c.userId);
        if (users.isEmpty()) return;
        LocalService.Obj author = svc.obj(c.userId);
        String authorName = author == null ? "" : (String.valueOf(author.props.getOrDefault("first_name", ""))
                + " " + String.valueOf(author.props.getOrDefault("last_name", ""))).trim();
        Object boardName = svc.readProperty(boardId, "", "name");
        List<String> params = Arrays.asList(authorName, boardName == null ? "" : String.valueOf(boardName));
        for (String u : users) {
            if (!LocalHandlers.isMember(svc, boardId, u)) continue;
            Map<String, Object> extra = new LinkedHashMap<>();
            Map<String, Object> item = svc.item(boardId, itemId);
            if ("TASM".equals(type) && item != null && item.get("sequence") != null) {
                extra.put("todo_sequence", item.get("sequence"));
            }
            extra.put("board_type", svc.readProperty(boardId, "", "board_type") instanceof Number
                    && ((Number) svc.readProperty(boardId, "", "board_type")).longValue() == 100 ? "BOARD_TYPE_WORKFLOW" : "");
            notify(svc, u, type, boardId, itemId, params, extra);
        }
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
            if (t <= upTo) {
                svc.removeItem(c.userId, "notifications", String.valueOf(n.get("id")));
                count++;
            }
        }
        LocalService.Obj user = svc.obj(c.userId);
        if (user != null) user.props.put("notification_read_time", upTo);
        return ApiResponse.success(new ResponseData().put("count", count));
    }
}

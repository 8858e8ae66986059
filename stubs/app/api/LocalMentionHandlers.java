// Stand-in for the service's server (part of LocalService): where each user was mentioned.
package app.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): where each
 * user was mentioned. A message that names users (mentioned_user_ids) files one entry per board
 * in each named member's "mentionmes" (the board id, the message and its feed, its author and time); the user
 * pages through them newest first, removes one, or removes all up to a time.
 */
final class LocalMentionHandlers {

    private LocalMentionHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("GET_MENTIONMES_BY_PAGINATION", LocalMentionHandlers::page);
        s.register("USER_REMOVE_MENTIONME", LocalMentionHandlers::remove);
        s.register("USER_REMOVE_MENTIONMES", LocalMentionHandlers::removeAll);
    }

    /** Files the mention of a new message for each member it names, other than its author. */
    static void onCommentCreated(LocalService svc, LocalService.Call c, String boardId, String commentId,
                                 String feedId, Map<String, Object> values) {
        Object mentioned = values.get("mentioned_user_ids");
        if (!(mentioned instanceof Collection)) return;
        for (Object o : (Collection<?>) mentioned) {
            String userId = String.valueOf(o);
            if (userId.equals(c.userId) || !LocalHandlers.isMember(svc, boardId, userId)) continue;
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("board_id", boardId);
            v.put("comment", commentId);
            v.put("last_feed", feedId);
            v.put("text", values.get("text"));
            v.put("actor", c.userId);
            if (svc.item(userId, boardId) != null && "mentionmes".equals(svc.collectionOf(userId, boardId))) {
                svc.removeItem(userId, "mentionmes", boardId);
            }
            svc.addItem(userId, "mentionmes", boardId, v);
        }
    }

    private static long time(Map<String, Object> m) {
        Object t = m.get("created_time");
        return t instanceof Number ? ((Number) t).longValue() : 0;
    }

    private static ApiResponse page(LocalService svc, LocalService.Call c) {
        long start = c.request.getLongParam("start", Long.MAX_VALUE);
        long count = c.request.getLongParam("count", 20);
        List<Map<String, Object>> all = svc.items(c.userId, "mentionmes");
        all.sort((a, b) -> Long.compare(time(b), time(a)));
        List<Map<String, Object>> eligible = new ArrayList<>();
        for (Map<String, Object> m : all) {
            if (time(m) < start) eligible.add(m);
        }
        List<Object> page = new ArrayList<>();
        for (int i = 0; i < eligible.size() && page.size() < count; i++) {
            page.add(new LinkedHashMap<>(eligible.get(i)));
        }
        // The next page starts below the last one given, while there are more.
        long next = eligible.size() > page.size() ? time(eligible.get(page.size() - 1)) : -1;
        ResponseData d = new ResponseData();
        d.put("mentionmes", page);
        d.put("next_page_start", next);
        return ApiResponse.success(d);
    }

    private static ApiResponse remove(LocalService svc, LocalService.Call c) {
        String boardId = c.str("mention_board_id");
        if (!svc.removeItem(c.userId, "mentionmes", boardId)) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such mention");
        }
        return ApiResponse.success(new ResponseData());
    }

    private static ApiResponse removeAll(LocalService svc, LocalService.Call c) {
        long before = c.request.getLongParam("before_time", Long.MAX_VALUE);
        int n = 0;
        for (Map<String, Object> m : svc.items(c.userId, "mentionmes")) {
            if (time(m) <= before) {
                svc.removeItem(c.userId, "mentionmes", String.valueOf(m.get("id")));
                n++;
            }
        }
        return ApiResponse.success(new ResponseData().put("count", n));
    }
}

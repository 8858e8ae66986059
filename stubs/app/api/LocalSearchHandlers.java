// Stand-in for the service's server (part of LocalService): full-text search.
package app.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): full-text
 * search over what the signed-in user can see. "USER_SEARCH" matches the keyword, ignoring case,
 * against the names of the user's boards and the text of their messages, files, to-dos and
 * transactions; "category" narrows it to one kind (comment, file, todo, transaction,
 * user_board, or member: the boards by another member's name); start_index and page_size page the result, newest first.
 */
final class LocalSearchHandlers {

    private LocalSearchHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("USER_SEARCH", LocalSearchHandlers::search);
    }

    private static final String[][] KINDS = {
            // collection, item type, the fields searched
            {"comments", "comment", "text", "rich_text"},
            {"files", "file", "name", "display_name"},
            {"todos", "todo", "name", "note"},
            {"transactions", "transaction", "title", "sub_title"},
    };

    private static ApiResponse search(LocalService svc, LocalService.Call c) {
        if (LocalActionFeeds.isAggregated(c)) return LocalActionFeeds.search(svc, c);
        String keyword = c.str("keyword").trim().toLowerCase(Locale.ROOT);
        String category = c.str("category");
        long start = c.request.getLongParam("start_index", 0);
        long pageSize = c.request.getLongParam("page_size", 40);
        List<Map<String, Object>> hits = new ArrayList<>();
        if (!keyword.isEmpty()) {
            for (Map<String, Object> ub : svc.items(c.userId, "boards")) {
                String boardId = String.valueOf(ub.get("board_id"));
                String userBoardId = String.valueOf(ub.get("id"));
                if (matchesCategory(category, "user_board")
                        && contains(svc.readProperty(boardId, "", "name"), keyword)) {
                    hits.add(hit(boardId, userBoardId, userBoardId, "user_board", ub.get("updated_time")));
                }
                // "member": the boards with another member whose name holds the keyword
                if ("member".equals(category) && hasMember(svc, boardId, c.userId, keyword)) {
                    hits.add(hit(boardId, userBoardId, userBoardId, "user_board", ub.get("updated_time")));
                }
                for (String[] kind : KINDS) {
                    if (!matchesCategory(category, kind[1])) continue;
                    for (Map<String, Object> item : svc.items(boardId, kind[0])) {
                        for (int i = 2; i < kind.length; i++) {
                            if (contains(item.get(kind[i]), keyword)) {
                                Map<String, Object> h = hit(boardId, userBoardId, String.valueOf(item.get("id")), kind[1],
                                        item.get("created_time"));
                                h.put("feed_sequence", feedSequence(svc, boardId, item.get("id")));
                                hits.add(h);
                                break;
                            }
                        }
                    }
                }
            }
        }
        hits.sort((a, b) -> Long.compare(time(b), time(a)));
        List<Object> page = new ArrayList<>();
        for (int i = (int) start; i < hits.size() && page.size() < pageSize; i++) {
            page.add(hits.get(i));
        }
        ResponseData d = new ResponseData();
        d.put("sequence", c.str("sequence"));
        d.put("count", hits.size());
        d.put("result", page);
        long next = start + page.size();
        d.put("page_start", next < hits.size() ? String.valueOf(next) : "");
        return ApiResponse.success(d);
    }

    private static boolean matchesCategory(String category, String type) {
        return category == null || category.isEmpty() || category.equals(type);
    }

    private static boolean hasMember(LocalService svc, String boardId, String userId, String keyword) {
        for (Map<String, Object> m : svc.items(boardId, "users")) {
            if (!userId.equals(m.get("user_id")) && contains(m.get("name"), keyword)) return true;
        }
        return false;
    }

    private static boolean contains(Object value, String keyword) {
        return value != null && String.valueOf(value).toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static Map<String, Object> hit(String boardId, String userBoardId, String itemId, String type, Object time) {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("board_id", boardId);
        h.put("userboard_id", userBoardId);
        h.put("item_id", itemId);
        h.put("type", type);
        h.put("created_time", time instanceof Number ? ((Number) time).longValue() : 0L);
        return h;
    }

    /** The sequence of the board's feed that posted the item (the chat opens there), 0 when none did. */
    private static Object feedSequence(LocalService svc, String boardId, Object itemId) {
        for (Map<String, Object> f : svc.items(boardId, "feeds")) {
            if (String.valueOf(itemId).equals(f.get("ref"))) return f.get("feed_sequence");
        }
        return 0L;
    }

    private static long time(Map<String, Object> hit) {
        Object t = hit.get("created_time");
        return t instanceof Number ? ((Number) t).longValue() : 0;
    }
}

// Stand-in for the service's server (part of LocalService): the aggregated action feeds of
// USER_SEARCH.
package app.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): the
 * aggregated action feeds of "USER_SEARCH" (aggregate_filter_category = "todo_my_turn,
 * todo_pending ..." or "file"). Over the signed-in user's boards it lists the to-dos waiting for
 * the user (my_turn: open and assigned to them), the ones the user is waiting on (pending: open,
 * made by the user and assigned to someone else), the finished ones (completed), or the files; the transactions
 * the same way by kind (approval_, acknowledge_, file_request_, form_request_, esign_,
 * integration_, transaction_ for the other types), my_turn meaning a waiting step of the user's; esign_ also
 * lists the sign documents (my_turn: in progress and the next signer is the user); optionally only
 * those created by / not by the user and assigned to / not to the user. Newest first, paged by
 * start_index and page_size.
 */
final class LocalActionFeeds {

    private LocalActionFeeds() {
    }

    static boolean isAggregated(LocalService.Call c) {
        Object category = c.request.getParam("aggregate_filter_category");
        return category != null && !String.valueOf(category).isEmpty();
    }

    static ApiResponse search(LocalService svc, LocalService.Call c) {
        String[] categories = String.valueOf(c.request.getParam("aggregate_filter_category")).split(",");
        Object createdByMe = c.request.getParam("aggregate_filter_created_by_me");
        String assignedTo = c.str("aggregate_filter_assigned_to");
        long start = c.request.getLongParam("start_index", 0);
        long pageSize = c.request.getLongParam("page_size", 20);

        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> ub : svc.items(c.userId, "boards")) {
            String boardId = String.valueOf(ub.get("board_id"));
            String userBoardId = String.valueOf(ub.get("id"));
            // a temporary board (a new action's scratch copy) is nobody's list
            if (Boolean.TRUE.equals(svc.readProperty(boardId, "", "is_temp"))) continue;
            // a running flow's steps keep their to-dos and transactions on objects of their own (the steps' base objects)
            List<String> holders = new ArrayList<>(List.of(boardId));
            for (Map<String, Object> flow : svc.items(boardId, "workflows")) {
                for (String stepId : LocalService.asStringList(flow.get("steps"))) {
                    Map<String, Object> step = svc.item(boardId, stepId);
                    if (step != null && step.get("base_object") != null) holders.add(String.valueOf(step.get("base_object")));
                }
            }
            for (String raw : categories) {
                String category = raw.trim();
                if (category.equals("file")) {
                    for (Map<String, Object> file : svc.items(boardId, "files")) {
                        hits.add(hit(boardId, boardId, userBoardId, String.valueOf(file.get("id")), "file", file.get("created_time")));
                    }
                } else if (!category.startsWith("todo_") && category.lastIndexOf('_') > 0 && kindOf(category) != null) {
                    String state = stateOf(category);
                    for (String holder : holders) for (Map<String, Object> tx : svc.items(holder, "transactions")) {
                        if (kindOf(category).equals(kindOfType(tx.get("type")))
                                && transactionInState(svc, holder, tx, state, c.userId)
                                && createdBy(tx, createdByMe, c.userId)
                                && assigned(assignees(svc, holder, tx.get("steps"), "assignee"), assignedTo, c.userId)) {
                            hits.add(hit(boardId, holder, userBoardId, String.valueOf(tx.get("id")), "transaction", tx.get("created_time")));
                        }
                    }
                    for (Map<String, Object> sig : kindOf(category).equals("esign") ? svc.items(boardId, "signatures") : new ArrayList<Map<String, Object>>()) {
                        if (signatureInState(svc, boardId, sig, state, c.userId) && createdBy(sig, createdByMe, c.userId)
                                && assigned(assignees(svc, boardId, sig.get("signees"), "actor"), assignedTo, c.userId)) {
                            hits.add(hit(boardId, boardId, userBoardId, String.valueOf(sig.get("id")), "signature", sig.get("created_time")));
                        }
                    }
                } else if (category.startsWith("todo_")) {
                    String state = category.substring("todo_".length());
                    for (String holder : holders) for (Map<String, Object> todo : svc.items(holder, "todos")) {
                        if (inState(todo, state, c.userId)
                                && createdBy(todo, createdByMe, c.userId)
                                && assigned(List.of(String.valueOf(todo.get("assignee"))), assignedTo, c.userId)) {
                            hits.add(hit(boardId, holder, userBoardId, String.valueOf(todo.get("id")), "todo", todo.get("created_time")));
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

    /** The action kind of a category ("approval_my_turn" is an approval), or null when unknown. */
    private static String kindOf(String category) {
        String state = stateOf(category);
        String kind = category.substring(0, category.length() - state.length() - 1);
        switch (kind) {
            case "approval":
            case "acknowledge":
            case "file_request":
            case "form_request":
            case "esign":
            case "integration":
            case "transaction":
                return kind;
            default:
                return null;
        }
    }

    private static String stateOf(String category) {
        for (String state : new String[]{"my_turn", "pending", "completed"}) {
            if (category.endsWith("_" + state)) return state;
        }
        return "";
    }

    /** The category a transaction of this type is listed under. */
    private static String kindOfType(Object type) {
        int t = type instanceof Number ? ((Number) type).intValue() : parseInt(type);
        switch (t) {
            case 10: return "approval";
            case 20: return "acknowledge";
            case 30: return "file_request";
            case 50: return "form_request";
            case 75: return "esign";
            case 78: return "integration";
            default: return "transaction";
        }
    }

    /** A step's order_number (0 when it has none). */
    private static double order(Map<String, Object> step) {
        try {
            return step.get("order_number") == null ? 0 : Double.parseDouble(String.valueOf(step.get("order_number")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseInt(Object o) {
        try {
            return o == null ? 0 : Integer.parseInt(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * my_turn: open with a waiting step of mine whose turn has come (no step ordered before it
     * waiting); pending: open otherwise, made by me; completed: done.
     */
    private static boolean transactionInState(LocalService svc, String boardId, Map<String, Object> tx, String state, String me) {
        boolean completed = Boolean.TRUE.equals(tx.get("is_completed")) || "true".equals(String.valueOf(tx.get("is_completed")));
        boolean mine = false;
        double turn = Double.MAX_VALUE;
        for (String stepId : LocalService.asStringList(tx.get("steps"))) {
            Map<String, Object> step = svc.item(boardId, stepId);
            if (step != null && parseInt(step.get("status")) < 20) turn = Math.min(turn, order(step));
        }
        for (String stepId : LocalService.asStringList(tx.get("steps"))) {
            Map<String, Object> step = svc.item(boardId, stepId);
            if (step != null && me.equals(String.valueOf(step.get("assignee"))) && parseInt(step.get("status")) < 20
                    && order(step) <= turn) {
                mine = true;
            }
        }
        switch (state) {
            case "my_turn":
                return !completed && mine;
            case "pending":
                return !completed && !mine && me.equals(String.valueOf(tx.get("creator")));
            case "completed":
                return completed;
            default:
                return false;
        }
    }

    /**
     * my_turn: in progress (20) and the first signee yet to submit is me (signing in order; not in
     * order, any signee of mine yet to submit); pending: in progress otherwise, made by me; completed: declined or finished.
     */
    static boolean signatureInState(LocalService svc, String boardId, Map<String, Object> sig, String state, String me) {
        long status = parseInt(sig.get("status"));
        boolean byOrder = "true".equals(String.valueOf(sig.get("sign_by_order")));
        String next = null;
        for (String id : LocalService.asStringList(sig.get("signees"))) {
            Map<String, Object> signee = svc.item(boardId, id);
            if (signee == null || Boolean.TRUE.equals(signee.get("is_submitted"))) continue;
            if (next == null || (!byOrder && me.equals(String.valueOf(signee.get("actor"))))) next = String.valueOf(signee.get("actor"));
        }
        switch (state) {
            case "my_turn":
                return status == 20 && me.equals(next);
            case "pending":
                return status == 20 && !me.equals(next) && me.equals(String.valueOf(sig.get("creator")));
            case "completed":
                return status == 30 || status == 40;
            default:
                return false;
        }
    }

    private static boolean inState(Map<String, Object> todo, String state, String me) {
        boolean completed = Boolean.TRUE.equals(todo.get("is_completed"))
                || "true".equals(String.valueOf(todo.get("is_completed")));
        String assignee = todo.get("assignee") == null ? "" : String.valueOf(todo.get("assignee"));
        switch (state) {
            case "my_turn":
                return !completed && assignee.equals(me);
            case "pending":
                return !completed && !assignee.equals(me) && me.equals(String.valueOf(todo.get("creator")));
            case "completed":
                return completed;
            default:
                return false;
        }
    }

    private static boolean createdBy(Map<String, Object> todo, Object createdByMe, String me) {
        if (createdByMe == null) {
            return true;
        }
        boolean mine = me.equals(String.valueOf(todo.get("creator")));
        return Boolean.parseBoolean(String.valueOf(createdByMe)) == mine;
    }

    private static boolean assigned(List<String> assignees, String assignedTo, String me) {
        if (assignedTo == null || assignedTo.isEmpty()) {
            return true;
        }
        return "ASSIGNED_TO_ME".equals(assignedTo) == assignees.contains(me);
    }

    /** Who a transaction's steps or a sign document's signees are given to (field: their assignee or actor). */
    private static List<String> assignees(LocalService svc, String boardId, Object ids, String field) {
        List<String> assignees = new ArrayList<>();
        for (String id : LocalService.asStringList(ids)) {
            Map<String, Object> part = svc.item(boardId, id);
            if (part != null) assignees.add(String.valueOf(part.get(field)));
        }
        return assignees;
    }

    private static Map<String, Object> hit(String boardId, String objectId, String userBoardId, String itemId, String type, Object time) {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("board_id", boardId);
        // the object that holds the item: the board, or a flow step's base object
        h.put("object_id", objectId);
        h.put("userboard_id", userBoardId);
        h.put("item_id", itemId);
        h.put("type", type);
        h.put("created_time", time instanceof Number ? ((Number) time).longValue() : 0L);
        return h;
    }

    private static long time(Map<String, Object> hit) {
        Object t = hit.get("created_time");
        return t instanceof Number ? ((Number) t).longValue() : 0;
    }
}
